package com.syrevan.PointFit.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;

import com.syrevan.PointFit.VirtualGymListClassesActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Imagens das aulas de grupo: carregada a imagem, passa a todas as aulas em cache que a usam
 * (setImagem redesenha a lista); quando não se obtém, as aulas ficam sem imagem.
 */
public class ImageLoaderImageGroupClass extends ImageLoader {
    public ImageLoaderImageGroupClass(Context context) {
        super(context);
    }

    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> classesByDay, final String imageName) {
        load(url, new Loaded() {
            public void loaded(String url, Bitmap bitmap) {
                for (ArrayList<VirtualGymListClassesActivity.ClassesItem> classes : classesByDay.values())
                    for (VirtualGymListClassesActivity.ClassesItem item : classes)
                        if (imageName.equals(item.nome_imagem)) item.setImagem(bitmap);
            }
        });
    }
}
