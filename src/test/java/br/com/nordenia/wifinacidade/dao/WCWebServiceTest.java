/*
 * Drives WCWebService actions by number, mostly through Harness.runAction, and inspects the
 * returned Message. In that Message, arg1 is 1 on success and 0 on failure, arg2 carries the
 * server's answer code, and results sit in the data Bundle under item. The first test runs the
 * actions in order, because later results depend on earlier ones: the pc action reports the
 * recharge paid by the scratch code. Other tests check how failures turn into text and how an
 * authentication refused for a skewed clock is retried.
 */
package br.com.nordenia.wifinacidade.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import br.com.nordenia.androidframework.net.Connection;
import br.com.nordenia.wifinacidade.Harness;
import br.com.nordenia.wifinacidade.context.Environment;

import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WCWebServiceTest {

    private Context context;

    @Before
    public void setUp() {
        Environment.clear();
        context = Harness.context();
    }

    @Test
    public void remainingActionsReturnWhatTheServerAnswers() {
        String cpf = Harness.registerUser();

        Message auth = Harness.runAction(1, extras("cpf", cpf, "pass", "segredo"));
        // The message text serves as the assertion label, so a failed login shows the server's
        // reason.
        assertEquals(String.valueOf(WCWebService.getMessage(auth)), 1, auth.arg1);

        // Action 4 loads the profile into Settings and into the static Environment fields checked
        // below.
        assertEquals(1, Harness.runAction(4, null).arg1);
        assertEquals("Maria", Settings.getNickname(context));
        assertEquals(1, Environment.serverId);
        assertEquals(Integer.valueOf(2), Environment.statusCpf);
        assertEquals(Boolean.FALSE, Environment.hasPaidRecharge);

        Message scratch = Harness.runAction(6, extras("code", "RECARGA01"));
        assertEquals(1, scratch.arg1);
        assertEquals(1, scratch.getData().getInt("item"));

        Message birthday = Harness.runAction(7, extras("birthday", "1985-01-02"));
        assertEquals(1, birthday.arg1);
        assertEquals(2, birthday.getData().getInt("item"));

        Message pc = Harness.runAction(9, extras("ip", "10.0.0.7", "mac", "AA:BB:CC:DD:EE:FF", "server", "srv01"));
        assertEquals(1, pc.arg1);
        assertEquals(1, pc.getData().getInt("item")); // recharge paid by the code above

        Message identity = Harness.runAction(10, null);
        assertEquals(1, identity.arg1);
        Map<?, ?> item = (Map<?, ?>) identity.getData().getSerializable("item");
        assertEquals(600, item.get("validade"));
        // The identity is eight uppercase hex digits and comes with a validity of 600.
        assertTrue(((String) item.get("identidade")).matches("[0-9A-F]{8}"));

        Bundle server = new Bundle();
        server.putInt("server", 3);
        // Action 20 takes its server as an int, which the string-only extras helper cannot build.
        Message card = Harness.runAction(20, server);
        assertEquals(1, card.arg1);
        assertEquals(1, card.getData().getInt("item"));
    }

    @Test
    public void answerCodesGiveTheServerMessageOrTheirOwnText() {
        // A CPF that was never registered gets answer code 80, and the server's own message is
        // passed through.
        Message refused = Harness.runAction(1, extras("cpf", Harness.newCpf()));
        assertEquals(0, refused.arg1);
        assertEquals(80, refused.arg2);
        assertEquals("Usuário não cadastrado", WCWebService.getMessage(refused).toString());

        // An unknown code falls back to a client-side text that includes the code. Non-JSON
        // answers and IOExceptions each map to a fixed message.
        assertEquals("Código de resposta não suportado: 42", authenticate("{\"cod\":42,\"msg\":\"?\"}"));
        assertEquals("Resposta inválida do servidor. Tente novamente mais tarde.", authenticate("<html>"));
        assertEquals("Tempo esgotado. Verifique sua conexão e tente novamente.", authenticate(null));
    }

    /** A clock far off makes the server refuse the hash (70); the app reads the server time and retries. */
    @Test
    public void rejectedHashIsRetriedAfterTheClockUpdate() {
        String cpf = Harness.registerUser();
        // Stores an offset of five hours (18,000,000 ms) to the server clock, so the first hash
        // sent is refused with code 70.
        Preferences.getSharedPreferences(context).edit().putLong("DIFF_TIMESTAMP_SERVER", 5 * 3600_000L).commit();

        Message auth = Harness.runAction(1, extras("cpf", cpf));

        assertEquals(String.valueOf(WCWebService.getMessage(auth)), 1, auth.arg1);
        // After the retry, the stored offset has been replaced with one under two minutes.
        assertTrue(Math.abs(Preferences.getDiffTimestampServer(context)) < 120_000);
    }

    /** Runs action 1 on a connection that answers the given text, or fails when it is null. */
    private String authenticate(String answer) {
        // Only request is overridden. Every call gets the same answer or the same IOException,
        // whatever the URL or parameters.
        Connection connection = new Connection() {
            @Override
            public String request(String url, Integer connectTimeout, Integer readTimeout,
                                  Map<String, String> parameters, boolean isPost) throws IOException {
                if (answer == null) {
                    throw new IOException("timeout");
                }
                return answer;
            }
        };
        // run is called directly so that this connection is used instead of the one Harness
        // supplies.
        Message msg = new WCWebService().run(context, connection, 1, extras("cpf", Harness.newCpf()));
        assertEquals(0, msg.arg1);
        return WCWebService.getMessage(msg).toString();
    }

    /**
     * Reads arguments as key, value pairs of strings; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static Bundle extras(String... pairs) {
        Bundle extras = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            extras.putString(pairs[i], pairs[i + 1]);
        }
        return extras;
    }
}
