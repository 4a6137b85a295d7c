package com.syrevan.LayoutRes;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * One of the buttons that a row reveals when it is swiped to the left.
 */
public interface SwipeControllerButtonHandler {

    // Chamado quando o botão da linha na posição dada é tocado
    void onButtonClick(int position);

    // Desenha o botão no espaço que a linha deixou a descoberto
    void draw(Canvas canvas, RectF rect);
}
