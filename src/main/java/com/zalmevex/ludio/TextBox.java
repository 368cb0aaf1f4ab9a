/*
 * An EditText that reports two events to callbacks set from outside. An IME editor action runs the
 * Behaviour, and a paste from the context menu passes the field's full text to the
 * DataReceivedBehaviour. Listeners are installed each time the view attaches, and the layout
 * listener is removed when it detaches.
 */
package com.zalmevex.ludio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

public class TextBox extends AppCompatEditText {
    private void InitializeParams(){

    }

    private Behaviour _action;

    private DataReceivedBehaviour _dataPasted;

    /**
     * Kept in a field so that onDetachedFromWindow can remove the same listener instance it added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener;

    public void SetOnDataPasted(DataReceivedBehaviour behaviour){
        _dataPasted = behaviour;
    }

    public void SetOnAction(Behaviour behaviour){
        _action = behaviour;
    }

    public TextBox(Context context) {
        super(context);
    }

    public TextBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        InitializeView();
        // This listener stays until detach, so InitializeParams runs on every layout pass.
        _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                InitializeParams();
            }
        };
        getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);
        InitializeListeners();
    }

    @Override
    public void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(_layoutListener);
        super.onDetachedFromWindow();
    }

    private void InitializeListeners() {
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // IME_NULL is the id delivered for a plain Enter key press, so only real IME
                // actions such as Done or Go reach _action. Returning false in every case leaves
                // the default editor handling in place.
                if(i == EditorInfo.IME_NULL){return false;}
                if(_action != null){_action.Execute();}
                return false;
            }
        });
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The base handler runs first, so the pasted text is already in the field when getText is
        // read. With "abc" in the field and "xyz" pasted at the end, the callback receives
        // "abcxyz".
        boolean handled = super.onTextContextMenuItem(id);
        // Cut, copy and other menu items pass through without a callback, and the base result is
        // returned unchanged.
        if(id == android.R.id.paste){
            if(_dataPasted != null){
                _dataPasted.SetData(this.getText().toString());
                _dataPasted.Execute();
            }
        }
        return handled;
    }
    private void InitializeView(){}

}
