/*
 * Checks resources against the code that uses them. Each layout listed in LAYOUTS is inflated and
 * the views the code looks up are checked by type. The values of fields in R's nested classes are
 * compared with the entries of target/R.txt, and every R reference in src/main/java and stubs must
 * name one of those entries. Both tests read paths relative to the working directory, so they must
 * run from the module root.
 */
package com.prisaza.bitpocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ContextThemeWrapper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.github.leondevlifelog.gesturelockview.GestureLockView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class ResourcesTest extends AppTest {

    /**
     * Each layout the code names, with the views the code looks up in it and the types it casts them to.
     */
    private static final Object[][] LAYOUTS = {
            {R.layout.activity_welcome, R.id.enter_button, ImageView.class, R.id.terms_container, TextView.class},
            {R.layout.activity_main, R.id.root_view, RelativeLayout.class, R.id.webView, WebView.class},
            {R.layout.activity_set_unlock, R.id.txt_msg, TextView.class, R.id.ges_view, GestureLockView.class},
            {R.layout.activity_h5, R.id.webview_toolbar, Toolbar.class, R.id.txt_title, TextView.class, R.id.webView, WebView.class},
            {R.layout.activity_discover, R.id.toolbar, Toolbar.class, R.id.txt_title, TextView.class,
                    R.id.webView, WebView.class, R.id.btn_back, ImageButton.class, R.id.btn_forward, ImageButton.class,
                    R.id.btn_refresh, ImageButton.class, R.id.btn_more, ImageButton.class,
                    R.id.ivLnSwitch, ImageView.class, R.id.ivBtcSwitch, ImageView.class},
            {R.layout.activity_qrscanner, R.id.barcode_scanner, DecoratedBarcodeView.class, R.id.flashlight_button, View.class},
            {R.layout.dialog_gesture_confirm, R.id.ges_view, GestureLockView.class, R.id.tv_error_message, TextView.class,
                    R.id.tv_gesture_msg, TextView.class, R.id.iv_close, View.class},
            {R.layout.dialog_ln_connect_confirm, R.id.tv_connect_message, TextView.class, R.id.btn_confirm, TextView.class,
                    R.id.iv_close, View.class},
            {R.layout.dialog_more_menu, R.id.menu_copy, View.class, R.id.menu_clear, View.class, R.id.menu_home, View.class},
            {R.layout.dialog_password_confirm, R.id.et_password, EditText.class, R.id.tv_error_message, TextView.class,
                    R.id.btn_confirm_password, TextView.class, R.id.iv_close, View.class, R.id.tv_gesture, View.class},
            {R.layout.dialog_sign_details, R.id.tv_wallet_address, TextView.class, R.id.tv_sign_content, TextView.class,
                    R.id.btn_confirm, TextView.class, R.id.iv_close, ImageView.class},
            {R.layout.layout_dialog_loading, R.id.img_loading, ImageView.class, R.id.tv_message, TextView.class},
    };

    @Test
    public void everyLayoutHoldsTheViewsTheCodeLooksUp() {
        // The context is wrapped in Theme_MyApplication so that attributes the layouts take from
        // the theme resolve.
        LayoutInflater inflater = LayoutInflater.from(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MyApplication));
        for (Object[] layout : LAYOUTS) {
            View root = inflater.inflate((int) layout[0], null);
            // Each row is a layout id followed by pairs of view id and expected class, read from
            // index 1 in steps of 2. A missing view is null, so isInstance fails and the assertion
            // reports the view and the layout.
            for (int i = 1; i < layout.length; i += 2) {
                View view = root.findViewById((int) layout[i]);
                assertTrue(view + " in layout " + layout[0], ((Class<?>) layout[i + 1]).isInstance(view));
            }
        }
        View loading = inflater.inflate(R.layout.layout_dialog_loading, null);
        // The loading image must carry a frame animation, an AnimationDrawable, rather than merely
        // being an ImageView.
        assertTrue(((ImageView) loading.findViewById(R.id.img_loading)).getDrawable() instanceof AnimationDrawable);
    }

    @Test
    public void committedIdsEqualTheIdsAaptBuilt() throws Exception {
        Map<String, Integer> built = new HashMap<>();
        // Each R.txt line reads as type keyword, resource type, name and hex value, so "int id
        // webView <hex>" becomes key id.webView, and Integer.decode reads the hex value. Lines
        // whose first word is not int, such as int[] styleable arrays, are skipped.
        for (String line : Files.readAllLines(Paths.get("target/R.txt"))) {
            String[] parts = line.split(" ");
            if (parts[0].equals("int")) {
                built.put(parts[1] + "." + parts[2], Integer.decode(parts[3]));
            }
        }
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getFields()) {
                String name = type.getSimpleName() + "." + field.getName();
                // Fields with no R.txt entry are skipped, so only names aapt built are compared.
                if (built.containsKey(name)) {
                    assertEquals(name, built.get(name), field.get(null));
                }
            }
        }
        Pattern use = Pattern.compile("R\\.(\\w+)\\.(\\w+)");
        // Closing the concatenated stream closes both walks, and the try-with-resources relies on
        // that.
        try (Stream<Path> sources = Stream.concat(Files.walk(Paths.get("src/main/java")), Files.walk(Paths.get("stubs")))) {
            // Path.endsWith compares whole name elements, so only files named exactly R.java are
            // skipped, not names that merely end in those letters.
            sources.filter(path -> path.toString().endsWith(".java") && !path.endsWith("R.java")).forEach(path -> {
                Matcher matcher = use.matcher(read(path));
                while (matcher.find()) {
                    // Every R.type.name reference in the sources must be a resource aapt built.
                    assertTrue(path + " names " + matcher.group(), built.containsKey(matcher.group(1) + "." + matcher.group(2)));
                }
            });
        }
    }

    /**
     * Wraps IOException as an unchecked exception so read can be called inside the forEach lambda.
     */
    private static String read(Path path) {
        try {
            return Files.readString(path);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
