package tech.bribelia.liwan;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

/**
 * The address screen: asks which server this phone is attached to.
 *
 * The server can be typed in as an address or as an "LW-" setup code, or read
 * off a QR by the camera, whose liwan://connect?url=... link comes back into
 * MainActivity (see {@link #scanned}). The language switch is here too.
 */
final class SetupScreen extends FrameLayout {
    private final Activity activity;
    private final EditText address;

    /** Where setup_wrong or setup_no_camera shows. */
    private final TextView message;

    /** The camera app that reads the QR; null when the phone has none. */
    private Intent camera;

    SetupScreen(Activity a, Consumer<String> connect) {
        super(a);
        activity = a;
        setBackgroundColor(a.getColor(R.color.page));
        setClickable(true);   // swallows touches so the page underneath cannot be acted on

        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(64, 64, 64, 64);

        ImageView picture = new ImageView(a);
        picture.setImageResource(R.drawable.ic_server);
        box.addView(picture);

        box.addView(line(a, R.string.setup_title, 22, 0xFF0F172A));
        box.addView(line(a, R.string.setup_why, 15, 0xFF334155));

        address = new EditText(a);
        address.setHint(R.string.setup_hint);
        address.setSingleLine(true);
        address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        address.setBackgroundResource(R.drawable.field);
        box.addView(address, gap(LayoutParams.MATCH_PARENT, 48));

        message = line(a, 0, 14, 0xFFB91C1C);
        box.addView(message);

        // A setup code is tried first; anything else is taken as an address.
        Button go = new Button(a);
        go.setText(R.string.setup_connect);
        go.setTextColor(Color.WHITE);
        go.setBackgroundResource(R.drawable.button_primary);
        go.setOnClickListener(v -> {
            String typed = address.getText().toString();
            String code = SetupCode.address(typed);
            String url = Server.tidy(code.isEmpty() ? typed : code);
            if (Server.looksRight(url)) connect.accept(url);
            else message.setText(R.string.setup_wrong);
        });
        box.addView(go, gap(LayoutParams.MATCH_PARENT, 32));

        Button scan = new Button(a);
        scan.setText(R.string.setup_scan);
        scan.setTextColor(a.getColor(R.color.brand));
        scan.setBackgroundResource(R.drawable.button_outline);
        scan.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_qr, 0, 0, 0);
        scan.setOnClickListener(v -> {
            if (camera != null) activity.startActivity(camera);
            else message.setText(R.string.setup_no_camera);
        });
        box.addView(scan, gap(LayoutParams.MATCH_PARENT, 16));

        box.addView(line(a, R.string.setup_ask_the_office, 14, 0xFF64748B),
                gap(LayoutParams.WRAP_CONTENT, 32));

        Button language = new Button(a);
        language.setText("عربي · English");
        language.setOnClickListener(v -> Language.toggle(activity));
        box.addView(language, gap(LayoutParams.WRAP_CONTENT, 32));

        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        scroll.addView(box);
        addView(scroll, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private static TextView line(Activity a, int text, int size, int color) {
        TextView t = new TextView(a);
        if (text != 0) t.setText(text);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private static LinearLayout.LayoutParams gap(int width, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
        p.topMargin = top;
        return p;
    }

    /** Fills the field with the given address (empty on first run). */
    void showing(String current) {
        address.setText(current);
        message.setText("");
    }

    /** Gets the camera ready ahead of the tap on Scan: finds the phone's camera app. */
    void warmUpScanner() {
        Intent still = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        camera = still.resolveActivity(activity.getPackageManager()) == null ? null : still;
    }

    /** The server address in a liwan://connect?url=... intent, or "" for any other. */
    static String scanned(Intent intent) {
        return intent == null ? "" : Server.fromScan(intent.getData());
    }
}
