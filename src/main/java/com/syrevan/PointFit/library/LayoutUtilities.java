package com.syrevan.PointFit.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

/**
 * Static layout helpers: a sized left icon on a text field, dp to px, and the "non-lossy ASCII"
 * (\\uXXXX) transport of message texts.
 */
public class LayoutUtilities {

    // Coloca o ícone à esquerda do campo, com o tamanho dado em px
    public static void setLeftDrawable(Context context, TextView view, int drawableId, int sizePx) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setBounds(0, 0, sizePx, sizePx);
        view.setCompoundDrawables(drawable, null, null, null);
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Converte as sequências \\uXXXX em caracteres
    public static String decodeFromNonLossyAscii(String text) {
        if (text == null || text.equals("null")) return text;
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length() && text.substring(i + 2, i + 6).matches("[0-9a-fA-F]{4}")) {
                decoded.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 5;
            } else decoded.append(text.charAt(i));
        }
        return decoded.toString();
    }

    // Converte os caracteres fora do ASCII em sequências \\uXXXX
    public static String encodeToNonLossyAscii(String text) {
        StringBuilder encoded = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c < 128) encoded.append(c);
            else encoded.append(String.format("\\u%04x", (int) c));
        }
        return encoded.toString();
    }
}
