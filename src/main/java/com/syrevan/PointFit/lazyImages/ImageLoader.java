package com.syrevan.PointFit.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.syrevan.PointFit.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carrega imagens da rede fora da thread principal, com cache em memória; enquanto carrega, ou quando
 * a imagem não se obtém, a vista mostra a imagem por omissão.
 */
public class ImageLoader {
    static final ExecutorService executor = Executors.newFixedThreadPool(3);
    static final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
    // Linhas recicladas: cada vista fica com o último endereço que lhe foi pedido
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    protected int stubId = R.drawable.userphoto;

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, final ImageView imageView) {
        views.put(imageView, url);
        Bitmap bitmap = cache.get(url);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        imageView.setImageResource(stubId);
        if (url == null || url.isEmpty()) return;
        load(url, new Loaded() {
            public void loaded(String url, Bitmap bitmap) {
                if (url.equals(views.get(imageView))) imageView.setImageBitmap(bitmap);
            }
        });
    }

    interface Loaded {
        void loaded(String url, Bitmap bitmap);
    }

    /** Descarrega a imagem numa thread de fundo e entrega-a na thread principal; falhas não entregam nada. */
    void load(final String url, final Loaded loaded) {
        executor.submit(new Runnable() {
            public void run() {
                final Bitmap bitmap = download(url);
                if (bitmap == null) return;
                cache.put(url, bitmap);
                handler.post(new Runnable() {
                    public void run() {
                        loaded.loaded(url, bitmap);
                    }
                });
            }
        });
    }

    static Bitmap download(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void clearCache() {
        cache.clear();
    }
}
