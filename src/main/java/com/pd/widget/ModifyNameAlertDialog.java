/*
 * A name-editing dialog with a title, a content line, a name field and two buttons. The caller
 * fills the field with setNickName and reads the edited value back with getNickName. A TextWatcher
 * enforces an 11-character limit: when the watched text exceeds 11, it shows a toast and deletes
 * the character before the cursor. The default click listener here dismisses, so both buttons
 * close the dialog unless a caller's listener replaces it. onStart sizes the window to 90% of the
 * screen's smaller side, as HAlertDialog does.
 */
package com.pd.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pd.R;
import com.pd.cow_outletplugin.common.Utils;

public class ModifyNameAlertDialog extends Dialog implements View.OnClickListener {

    /**
     * Used for the limit toast and for resolving string resources.
     */
    final Context context;
    private TextView contentTextView;
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    private ViewGroup contentView;
    /**
     * Package-private so that the anonymous watcher can read the cursor and rewrite the text.
     */
    EditText nameEditText;

    /**
     * Attached to nameEditText in initViews. It holds temp between beforeTextChanged and
     * afterTextChanged, so each check pairs the two callbacks of one edit.
     */
    TextWatcher textWatcher = new TextWatcher() {

        private CharSequence temp;// 监听前的文本
        private int editStart;// 光标开始位置
        private int editEnd;// 光标结束位置

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            temp = s;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            editStart = nameEditText.getSelectionStart();
            editEnd = nameEditText.getSelectionEnd();
            // s.delete and setText below both fire this watcher again, so the length check re-runs
            // on the shortened text.
            if (temp.length() > 11) {
                Utils.showToast(context, R.string.home_modify_name);
                // With the cursor at the start, as after setText, the last character goes.
                if (editStart < 1)
                    editStart = editEnd = s.length();
                // With 12 characters and the cursor at 12, this is s.delete(11, 12), which removes
                // the last character. If a selection from 3 to 5 is active, the range 2 to 5 goes.
                s.delete(editStart - 1, editEnd);
                int tempSelection = editStart;
                // setText moves the cursor, so the position saved before the deletion is restored,
                // within the text that is left.
                nameEditText.setText(s);
                nameEditText.setSelection(Math.min(tempSelection, nameEditText.length()));
            }
        }

    };

    public ModifyNameAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    public ModifyNameAlertDialog(Context context) {
        this(context, R.style.AppDialogStyle);
    }

    private void initViews() {
        contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.modify_name_dialog, null);
        setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        leftButton = (Button) contentView.findViewById(R.id.btnLeft);
        leftButton.setOnClickListener(this);
        rightButton = (Button) contentView.findViewById(R.id.btnRight);
        rightButton.setOnClickListener(this);
        contentTextView = (TextView) contentView.findViewById(R.id.tvContent);
        // Resolved through the dialog after setContentView, so it finds etName inside the inflated
        // layout.
        nameEditText = (EditText) findViewById(R.id.etName);
        // Attached here, so text set later through setNickName also passes the length check.
        nameEditText.addTextChangedListener(textWatcher);
    }

    /**
     * Writes into tvContent through setContentText, which ignores null.
     */
    public void setMessage(int resId) {
        setContentText(context.getString(resId));
    }

    /**
     * Returns the field exactly as typed, untrimmed and possibly empty.
     */
    public String getNickName() {
        return nameEditText.getText().toString();
    }

    public void setRightButton(int resId, View.OnClickListener v) {
        setRightButton(context.getString(resId), v);
    }

    @Override
    public void setTitle(int resId) {
        setTitleText(context.getString(resId));
    }

    /**
     * Null or empty text is ignored, leaving the current title.
     */
    public void setTitleText(String resId) {
        if (!TextUtils.isEmpty(resId)) {
            titleView.setText(resId);
        }
    }

    /**
     * Passing text shows the button, and passing a listener replaces the dismissing default.
     * (null, null) changes nothing.
     */
    public void setRightButton(String s, View.OnClickListener v) {
        boolean flag = false;
        if (s != null) {
            rightButton.setText(s);
            flag = true;
        }
        if (v != null) {
            rightButton.setOnClickListener(v);
            flag = true;
        }
        if (flag)
            rightButton.setVisibility(View.VISIBLE);
    }

    public void setLeftButton(int resId, View.OnClickListener v) {
        setLeftButton(context.getString(resId), v);
    }

    public void setContentText(String text) {
        if (text != null) {
            contentTextView.setText(text);
        }
    }

    /**
     * As with the right button, a non-null listener replaces the default dismiss. The caller's
     * listener must call dismiss itself if the dialog should close.
     */
    public void setLeftButton(String s, View.OnClickListener v) {
        boolean flag = false;
        if (s != null) {
            leftButton.setText(s);
            flag = true;
        }
        if (v != null) {
            leftButton.setOnClickListener(v);
            flag = true;
        }
        if (flag)
            leftButton.setVisibility(View.VISIBLE);
    }

    /**
     * Default listener for both buttons, so until one is replaced, a press just closes the dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();

    }

    @Override
    public void show() {
        super.show();
    }

    public void setNickName(String name) {
        nameEditText.setText(name);
    }

    protected void onStart() {
        super.onStart();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // For example, a 720x1280 display gives a 648 px wide window.
        getWindow().setLayout((int) (Math.min(width, height) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

    }


}
