/*
 * Tests RegisterActivity's form. setUp opens a new screen and fills phone and nickname, and each
 * test supplies the CPF and, where needed, a birthday through onDateSet. A valid CPF from
 * Harness.newCpf() submits, stores the user and restarts at MainActivity. An invalid CPF, today's
 * date as birthday, or no active network each stop the form before any web-service task starts, as
 * Harness.countRequests() shows.
 */
package br.com.nordenia.wifinacidade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import br.com.nordenia.wifinacidade.context.Environment;
import br.com.nordenia.wifinacidade.dao.Preferences;
import br.com.nordenia.wifinacidade.dao.Settings;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private RegisterActivity screen;

    @Before
    public void setUp() {
        Environment.clear();
        Harness.context();
        screen = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.edt_phone)).setText("11912345678");
        ((EditText) screen.findViewById(R.id.edt_nickname)).setText("Joana");
    }

    @Test
    public void registerStoresTheUserAndRestartsAtTheMainScreen() {
        String cpf = Harness.newCpf();
        ((EditText) screen.findViewById(R.id.edt_cpf)).setText(cpf);
        screen.findViewById(R.id.btn_confirm).performClick();

        Harness.waitFor(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("Cadastro realizado com sucesso!", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK clears the task behind MainActivity, so back does not return to
        // the registration form.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, main.getFlags());
        // The CPF goes to Preferences, while the nickname and phone go to Settings under
        // KEY_ACCOUNT_PHONE.
        assertEquals(cpf, Preferences.getCPF(screen));
        assertEquals("Joana", Settings.getNickname(screen));
        assertEquals("11912345678", Settings.getSettings(screen).getString(Settings.KEY_ACCOUNT_PHONE, null));
    }

    @Test
    public void registerSendsNothingWithInvalidCpfOrBirthdayOrNoConnection() {
        AtomicInteger sent = Harness.countRequests();
        TextInputLayout cpfInput = screen.findViewById(R.id.input_cpf);
        TextInputLayout birthdayInput = screen.findViewById(R.id.input_birthday);
        EditText cpf = screen.findViewById(R.id.edt_cpf);

        // Check digits for base 123456789 are 0 then 9. The first weighted sum is 210, 210 % 11 =
        // 1, giving 0. The second is 255, 255 % 11 = 2, giving 11 - 2 = 9. So "…900" fails on its
        // last digit.
        cpf.setText("12345678900");
        screen.findViewById(R.id.btn_confirm).performClick();
        assertEquals("CPF inválido", String.valueOf(cpfInput.getError()));

        cpf.setText(Harness.newCpf());
        Calendar today = Calendar.getInstance();
        // The CPF is now valid and its error clears, but a birthday of today is rejected.
        screen.onDateSet(null, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        screen.findViewById(R.id.btn_confirm).performClick();
        assertNull(cpfInput.getError());
        assertEquals("Data de nascimento inválida", String.valueOf(birthdayInput.getError()));

        screen.onDateSet(null, 1990, Calendar.MAY, 20);
        // A null active network makes the screen report no connection before it starts any
        // request.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btn_confirm).performClick();
        Harness.waitFor(() -> "Sem conexão com a internet.".equals(Harness.snackbar(screen)));
        // Zero counted tasks shows that none of the three refusals reached the web service.
        assertEquals(0, sent.get());
        assertNull(shadowOf(screen).peekNextStartedActivity());
    }
}
