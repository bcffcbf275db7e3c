/*
 * Starts the manifest's launcher activity in Robolectric and walks from screen to screen. For each
 * screen it prints the visible texts and saves a PNG of the window under target. Two system
 * properties steer the walk: cpf fills in and confirms the registration form when that screen
 * appears, and open clicks a view, named by its id, on MainActivity. launch, follow and show call
 * one another. An activity that finishes during setup is followed to the activity it started; any
 * other activity is shown and returned.
 */
package br.com.nordenia.wifinacidade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): brings up the stand-ins, starts the manifest's launcher activity
 * and prints what each screen shows. -Dcpf=... registers through the registration screen first;
 * -Dopen=btn_... then clicks that view of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = Harness.context();
        // The launch intent is resolved from the manifest, so no start screen is hard-coded here.
        Activity activity = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        String cpf = System.getProperty("cpf");
        // The form is filled only when the walk actually landed on RegisterActivity. A missing or
        // empty cpf leaves that screen as it was printed.
        if (activity instanceof RegisterActivity && cpf != null && !cpf.isEmpty()) {
            ((EditText) activity.findViewById(R.id.edt_cpf)).setText(cpf);
            ((EditText) activity.findViewById(R.id.edt_nickname)).setText("Maria");
            ((EditText) activity.findViewById(R.id.edt_phone)).setText("11987654321");
            activity.findViewById(R.id.btn_confirm).performClick();
            // Confirming the form starts the next screen, which follow waits for, launches and
            // prints.
            activity = follow(activity);
        }

        String open = System.getProperty("open");
        if (activity instanceof MainActivity && open != null && !open.isEmpty()) {
            // getIdentifier turns a name such as btn_x into its R.id value; an unknown name yields
            // 0.
            activity.findViewById(activity.getResources().getIdentifier(open, "id", app.getPackageName())).performClick();
            activity = follow(activity);
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // The target class is loaded by name and checked to be an Activity subclass. setup() takes
        // it through create, start and resume, so the window is laid out before show draws it.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // The launcher hands a new user on to the registration screen and closes.
        return activity.isFinishing() ? follow(activity) : show(activity);
    }

    private static Activity follow(Activity from) throws Exception {
        // The next activity may be started from a later callback, so this waits until one is
        // queued. The peek leaves it in place for getNextStartedActivity to take.
        Harness.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return launch(shadowOf(from).getNextStartedActivity());
    }

    private static Activity show(Activity activity) throws Exception {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView());

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; createBitmap throws if either side
        // is zero. The NATIVE graphics mode on the class makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory, and the target
        // directory must already exist or FileOutputStream throws.
        File png = new File("target/start-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: " + png.getAbsolutePath());
        return activity;
    }

    private static void print(View view) {
        // A view that is hidden or gone is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields extend TextView, so their labels and contents are printed as
        // well; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
