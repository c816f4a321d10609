/*
 * A Dialog whose setters only store resource ids, a listener and a flag. setDialogType is the
 * exception and changes cancelability at once. onCreate inflates prompt_dialog, applies the stored
 * texts and wires the button; onStart plays the fade-in when it is enabled. With a positive
 * listener, closing the dialog is left to that listener.
 */
package com.privotix.unityplugin.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.privotix.unityplugin.R;

/**
 * A one-button message dialog (layout prompt_dialog). The setters chain and take effect when the
 * dialog is shown.
 */
public class PromptDialog extends Dialog {
    /**
     * Any other type value leaves the dialog cancelable.
     */
    public static final int DIALOG_TYPE_STORAGE_WARNING = 4;

    public interface OnPositiveListener {
        void onClick(PromptDialog dialog);
    }

    private boolean mAnimationEnable = false;
    /**
     * 0 means unset, and the layout's own text is kept.
     */
    private int mContentTextId = 0;
    private int mPositiveTextId = 0;
    private OnPositiveListener mPositiveListener = null;
    private View mContentView = null;

    public PromptDialog(Context context) {
        super(context);
    }

    /**
     * A storage warning (type 4) can only be closed with its button.
     */
    public PromptDialog setDialogType(int dialogType) {
        // Not cancelable means the back key and touches outside do not close it.
        setCancelable(dialogType != DIALOG_TYPE_STORAGE_WARNING);
        return this;
    }

    public PromptDialog setAnimationEnable(boolean enable) {
        mAnimationEnable = enable;
        return this;
    }

    /**
     * Read only in onCreate, which runs on the first show, so a call after that does not change
     * the text.
     */
    public PromptDialog setContentText(int resId) {
        mContentTextId = resId;
        return this;
    }

    public PromptDialog setPositiveListener(int textResId, OnPositiveListener listener) {
        mPositiveTextId = textResId;
        mPositiveListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, otherwise the request throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContentView = getLayoutInflater().inflate(R.layout.prompt_dialog, null);
        setContentView(mContentView);

        TextView content = mContentView.findViewById(R.id.prompt_content);
        if (mContentTextId != 0) {
            content.setText(mContentTextId);
        }

        Button positive = mContentView.findViewById(R.id.prompt_positive);
        if (mPositiveTextId != 0) {
            positive.setText(mPositiveTextId);
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the dialog and must dismiss it itself if it should close.
                if (mPositiveListener != null) {
                    mPositiveListener.onClick(PromptDialog.this);
                } else {
                    dismiss();
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mContentView is null until onCreate, and the animation replays each time the dialog
        // starts.
        if (mAnimationEnable && mContentView != null) {
            mContentView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_in));
        }
    }
}
