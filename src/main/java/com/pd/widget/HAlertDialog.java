/*
 * A custom alert dialog with a title, message text and two buttons, built from the alert_dialog
 * layout during construction so every setter works straight away. Both buttons start with this
 * dialog as their listener, and its onClick does nothing. A button therefore acts only after a
 * caller supplies its own listener through setLeftButton or setRightButton. Those setters also
 * make the button visible. Touching outside does not cancel the dialog, and onStart sizes the
 * window to 90% of the screen's smaller side.
 */
package com.pd.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pd.R;

public class HAlertDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Kept so that the int overloads can resolve string resources.
     */
    private final Context context;
    private TextView contentTextView;
    private TextView titleView;
    private Button leftButton;
    private Button rightButton;
    private ViewGroup contentView;

    public HAlertDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setCanceledOnTouchOutside(false);
        // Must run before any setter, because every setter dereferences the view fields it
        // assigns.
        initViews();
    }

    public HAlertDialog(Context context) {
        this(context, R.style.AppDialogStyle);
    }

    private void initViews() {
        contentView = (ViewGroup) getLayoutInflater().inflate(R.layout.alert_dialog, null);
        setContentView(contentView);
        titleView = (TextView) contentView.findViewById(R.id.tvTitle);
        leftButton = (Button) contentView.findViewById(R.id.btnLeft);
        leftButton.setOnClickListener(this);
        rightButton = (Button) contentView.findViewById(R.id.btnRight);
        rightButton.setOnClickListener(this);
        contentTextView = (TextView) contentView.findViewById(R.id.tvContent);
    }

    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    public void setRightButton(int resId, View.OnClickListener v) {
        setRightButton(context.getString(resId), v);
    }

    @Override
    public void setTitle(int resId) {
        setTitleText(context.getString(resId));
    }

    /**
     * Shows the title in the dialog's own title line.
     */
    @Override
    public void setTitle(CharSequence title) {
        // A null title becomes null, which setTitleText ignores, so the previous title stays.
        // super.setTitle is never called, so only the layout's tvTitle changes.
        setTitleText(title == null ? null : title.toString());
    }

    /**
     * Null or empty text is ignored, so this method cannot clear the title.
     */
    public void setTitleText(String resId) {
        if (!TextUtils.isEmpty(resId)) {
            titleView.setText(resId);
        }
    }

    /**
     * For example, setRightButton(null, listener) keeps the layout's label but shows the button.
     * Passing (null, null) changes nothing, including visibility.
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

    public void setMessage(String text) {
        if (text != null) {
            contentTextView.setText(text);
        }
    }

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
     * GONE also removes the button from layout. A later setLeftButton call with text or a listener
     * shows it again.
     */
    public void setLeftButtonHide() {
        leftButton.setVisibility(View.GONE);
    }

    /**
     * Default listener for both buttons. It does not dismiss, so buttons left with it do nothing
     * when pressed.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void show() {
        super.show();
    }

    protected void onStart() {
        super.onStart();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // On a 1080x1920 display, for example, the width becomes 972 px while the height wraps the
        // content.
        getWindow().setLayout((int) (Math.min(width, height) * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);

    }

}
