package com.syrevan.PointFit.library;

import java.text.Normalizer;

public class StringUtils {
    /** O texto sem acentos nem outros sinais diacríticos ("Conceição" -> "Conceicao"). */
    public static String stripAccents(String text) {
        if (text == null) return null;
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
