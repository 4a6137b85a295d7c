package com.syrevan.LayoutRes;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Swiping a row to the left reveals its buttons (in list order, each buttonWidth wide) and
 * leaves the row open; tapping a button calls its onButtonClick with the row's position.
 */
public class SwipeController extends ItemTouchHelper.Callback {
    private final ArrayList<SwipeControllerButtonHandler> buttons;
    private final float buttonWidth;
    private RecyclerView recyclerView;
    // Linha a ser arrastada e linha aberta (com os botões à vista)
    private RecyclerView.ViewHolder swiped;
    private RecyclerView.ViewHolder open;
    private Float startX;
    private boolean swipeBack = false;

    public SwipeController(ArrayList<SwipeControllerButtonHandler> buttons, float buttonWidth) {
        this.buttons = buttons;
        this.buttonWidth = buttonWidth;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (this.recyclerView != recyclerView) {
            this.recyclerView = recyclerView;
            recyclerView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return touch(event);
                }
            });
            // Os botões da linha aberta desenham-se em cada frame, também depois de a largar
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                    if (open != null && open.itemView.getParent() == parent) drawButtons(c, open.itemView, -buttonsWidth());
                }
            });
        }
        if (swiped != viewHolder) {
            close();
            swiped = viewHolder;
            startX = null;
        }
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    // A linha nunca sai do ecrã: ao largar volta, ou fica aberta sobre os botões
    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        if (swipeBack) {
            swipeBack = false;
            return 0;
        }
        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    private float buttonsWidth() {
        return buttonWidth * buttons.size();
    }

    private boolean touch(MotionEvent event) {
        int action = event.getActionMasked();
        if (open != null) {
            View row = open.itemView;
            float right = recyclerView.getWidth();
            boolean onRow = event.getY() >= row.getTop() && event.getY() <= row.getBottom() && event.getX() >= right - buttonsWidth();
            if (action == MotionEvent.ACTION_DOWN) return onRow;
            if (action == MotionEvent.ACTION_UP) {
                int position = open.getAdapterPosition();
                close();
                if (onRow) buttons.get(Math.min(buttons.size() - 1, (int) ((event.getX() - (right - buttonsWidth())) / buttonWidth))).onButtonClick(position);
            }
            return false;
        }
        if (swiped == null) return false;
        if (action == MotionEvent.ACTION_MOVE && startX == null) startX = event.getX();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && startX != null) {
            if (startX - event.getX() >= buttonWidth) {
                open = swiped;
                open.itemView.setTranslationX(-buttonsWidth());
            }
            swipeBack = true;
            startX = null;
        }
        return false;
    }

    private void close() {
        if (open != null) open.itemView.setTranslationX(0);
        open = null;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (viewHolder != open) super.clearView(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            dX = viewHolder == open ? -buttonsWidth() : Math.max(dX, -buttonsWidth());
            if (viewHolder != open) drawButtons(c, viewHolder.itemView, dX);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    // Desenha os botões que a linha, deslocada dX, deixa à vista
    private void drawButtons(Canvas c, View row, float dX) {
        float left = row.getRight() - buttonsWidth();
        for (SwipeControllerButtonHandler button : buttons) {
            if (left + buttonWidth > row.getRight() + dX) button.draw(c, new RectF(left, row.getTop(), left + buttonWidth, row.getBottom()));
            left += buttonWidth;
        }
    }
}
