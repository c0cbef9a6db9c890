/*
 * Inflates a three-step progress indicator into this LinearLayout and highlights one step at a
 * time. The constructor looks up the three labels and three icons once. setStep then enlarges the
 * chosen label to 18dip and shrinks the other two to 12dip. It also gives the chosen icon
 * add_step_y and the rest add_step_n.
 */
package com.pd.cow_outletplugin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pd.R;

public class AddDeviceStepView extends LinearLayout {

    private TextView stepText0;
    private TextView stepText1;
    private TextView stepText2;
    private ImageView stepIcon0;
    private ImageView stepIcon1;
    private ImageView stepIcon2;

    public AddDeviceStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as root attaches the layout's children directly, so the findViewById
        // calls below can find them. If the layout lacks tvStep0-2 or ivStep0-2, a field stays
        // null and setStep throws.
        LayoutInflater.from(context).inflate(R.layout.layout_device_add_stepview, this);
        stepText0 = (TextView) findViewById(R.id.tvStep0);
        stepText1 = (TextView) findViewById(R.id.tvStep1);
        stepText2 = (TextView) findViewById(R.id.tvStep2);
        stepIcon0 = (ImageView) findViewById(R.id.ivStep0);
        stepIcon1 = (ImageView) findViewById(R.id.ivStep1);
        stepIcon2 = (ImageView) findViewById(R.id.ivStep2);
    }

    /**
     * step is zero-based. For example, setStep(1) makes tvStep1 18dip with add_step_y, while
     * tvStep0 and tvStep2 become 12dip with add_step_n.
     */
    public void setStep(int step) {
        switch (step) {
            case 0:
                stepText0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                stepText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepIcon0.setImageResource(R.drawable.add_step_y);
                stepIcon1.setImageResource(R.drawable.add_step_n);
                stepIcon2.setImageResource(R.drawable.add_step_n);
                break;
            case 1:
                stepText0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                stepText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepIcon0.setImageResource(R.drawable.add_step_n);
                stepIcon1.setImageResource(R.drawable.add_step_y);
                stepIcon2.setImageResource(R.drawable.add_step_n);
                break;
            case 2:
                stepText0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                stepText2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                stepIcon0.setImageResource(R.drawable.add_step_n);
                stepIcon1.setImageResource(R.drawable.add_step_n);
                stepIcon2.setImageResource(R.drawable.add_step_y);
                break;
            // Any other value, such as 3 or -1, leaves the current highlight unchanged.
            default:
                break;
        }
    }
}
