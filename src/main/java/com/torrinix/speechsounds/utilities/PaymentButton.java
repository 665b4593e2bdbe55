/*
 * A layout-backed toggle button showing a title, a subtitle and a check mark, whose outline and
 * title color follow its checked state. The attribute constructor reads title, subtitle and
 * checked from XML. init then inflates the layout, finds the child views and applies those values
 * through the setters. setChecked rebuilds the rounded outline background on every call.
 */
package com.torrinix.speechsounds.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.torrinix.speechsounds.R;

public class PaymentButton extends ConstraintLayout {

    private View rootView;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private ImageView checkImageView;
    private Context context;
    private String title = "";
    private String subtitle = "";
    private boolean checked = false;

    public PaymentButton(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Attribute values must be read before init runs, because init pushes the stored fields into
     * the views.
     */
    public PaymentButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // Handle attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PaymentButton, 0, 0);

        // Missing string attributes yield null.
        title = a.getString(R.styleable.PaymentButton_title);
        subtitle = a.getString(R.styleable.PaymentButton_subtitle);
        checked = a.getBoolean(R.styleable.PaymentButton_checked, false);

        // Render the layout
        init();
    }

    private void init() {
        // Inflate the view
        rootView = inflate(context, R.layout.payment_button, this);

        // Get views
        titleTextView = rootView.findViewById(R.id.buttonTitle);
        subtitleTextView = rootView.findViewById(R.id.buttonSubtitle);
        checkImageView = rootView.findViewById(R.id.checkImageView);

        // Set attributes
        setTitle(title);
        setSubtitle(subtitle);

        // Both texts start in the menu color, but setChecked then overrides only the title color,
        // so the subtitle keeps this one.
        titleTextView.setTextColor(MyApp.getContext().getResources().getColor(R.color.colorMenuText));
        subtitleTextView.setTextColor(MyApp.getContext().getResources().getColor(R.color.colorMenuText));
        setChecked(checked);
    }

    public void setChecked(Boolean checked) {
        // Set checked field
        this.checked = checked;

        // Create custom background (fully transparent fill)
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(0x00FFFFFF);
        // Radius and stroke width are scaled by screen density; at density 2.0, 25 becomes 50 px
        // and the stroke of 2 becomes 4 px.
        shape.setCornerRadius(Utilities.dpToPx(25));

        // Change button styling based on checked status
        if (checked) {
            titleTextView.setTextColor(MyApp.getContext().getResources().getColor(R.color.colorPrimaryDark));
            checkImageView.setVisibility(View.VISIBLE);
            shape.setStroke(Utilities.dpToPx(2), MyApp.getContext().getResources().getColor(R.color.colorPrimaryDark));
        }
        else {
            titleTextView.setTextColor(MyApp.getContext().getResources().getColor(R.color.colorMenuText));
            // INVISIBLE keeps the check mark's space in the layout, so the text does not shift
            // when the button is toggled.
            checkImageView.setVisibility(View.INVISIBLE);
            shape.setStroke(Utilities.dpToPx(2), MyApp.getContext().getResources().getColor(R.color.colorMenuText));
        }

        // Set background
        rootView.setBackground(shape);
    }

    public Boolean getChecked() {
        return checked;
    }

    /**
     * Keeps the field and the displayed text in step; it can only run after init has found the
     * views.
     */
    public void setTitle(String title) {
        this.title = title;
        titleTextView.setText(title);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        subtitleTextView.setText(subtitle);
    }
}
