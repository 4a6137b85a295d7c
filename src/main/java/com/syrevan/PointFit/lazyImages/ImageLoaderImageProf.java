package com.syrevan.PointFit.lazyImages;

import android.content.Context;

/** Fotografias dos professores das aulas: o mesmo carregamento que ImageLoader. */
public class ImageLoaderImageProf extends ImageLoader {
    public ImageLoaderImageProf(Context context) {
        super(context);
    }
}
