package com.syrevan.PointFit.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageButton;

import com.syrevan.PointFit.library.SubPlanoTreino;

/**
 * Imagens dos exercícios de um plano: cada imagem descarregada fica no exercício (os observadores do
 * exercício atualizam a lista) e, para o primeiro exercício, também no botão dado.
 */
public class ImageLoaderExeImages {
    private final ImageLoader loader;
    private final SubPlanoTreino firstExercise;

    public ImageLoaderExeImages(Context context, SubPlanoTreino firstExercise) {
        this.loader = new ImageLoader(context);
        this.firstExercise = firstExercise;
    }

    public void DisplayImage(String url, final SubPlanoTreino exercise, final ImageButton button) {
        if (url == null || url.isEmpty()) return;
        loader.load(url, new ImageLoader.Loaded() {
            public void loaded(String url, Bitmap bitmap) {
                exercise.setImageExercise(bitmap);
                if (button != null && exercise == firstExercise) button.setImageBitmap(bitmap);
            }
        });
    }
}
