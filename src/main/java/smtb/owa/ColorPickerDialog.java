package smtb.owa;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A preview and red, green and blue sliders; OK reports the colour.
 */
public class ColorPickerDialog extends Dialog {
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private final String title;
    private final OnColorSelectedListener listener;
    private int color;
    private View preview;

    public ColorPickerDialog(Context context, String title, OnColorSelectedListener listener, int initialColor) {
        super(context);
        this.title = title;
        this.listener = listener;
        this.color = initialColor | 0xff000000;
    }

    private SeekBar addSlider(LinearLayout layout, int label, int value) {
        TextView text = new TextView(getContext());
        text.setText(label);
        layout.addView(text);
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(255);
        bar.setProgress(value);
        layout.addView(bar);
        return bar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(title);

        float scale = getContext().getResources().getDisplayMetrics().density;
        int padding = (int) (5 * scale);

        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        preview = new View(getContext());
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * scale)));

        final SeekBar red = addSlider(layout, R.string.color_red, Color.red(color));
        final SeekBar green = addSlider(layout, R.string.color_green, Color.green(color));
        final SeekBar blue = addSlider(layout, R.string.color_blue, Color.blue(color));

        SeekBar.OnSeekBarChangeListener change = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color = Color.rgb(red.getProgress(), green.getProgress(), blue.getProgress());
                preview.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        red.setOnSeekBarChangeListener(change);
        green.setOnSeekBarChangeListener(change);
        blue.setOnSeekBarChangeListener(change);

        Button ok = new Button(getContext());
        ok.setText(R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(color);
                dismiss();
            }
        });
        layout.addView(ok);

        setContentView(layout);
    }
}
