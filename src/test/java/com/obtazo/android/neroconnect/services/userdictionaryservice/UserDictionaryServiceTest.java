/*
 * Posts an addWord request through Rpc and reads the inserts that Robolectric's content resolver
 * recorded. Exactly one row must go into the user dictionary words table, with the given word and
 * frequency.
 */
package com.obtazo.android.neroconnect.services.userdictionaryservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.provider.UserDictionary;

import com.obtazo.AppTestRunner;
import com.obtazo.android.neroconnect.services.Rpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(AppTestRunner.class)
public class UserDictionaryServiceTest {
    @Test
    public void addsAWord() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Rpc rpc = new Rpc(app, new UserDictionaryService(app));

        // All input travels in the query string, so body and the last argument are null. The
        // frequency arrives as text and must be stored as the integer 200.
        assertEquals(200, rpc.post("/UserDictionaryService/addWord?word=obtazo&frequency=200&localeType=LOCALE_TYPE_ALL", null, null).status);

        // The shadow resolver records each insert, so a count of 1 also shows the word was not
        // inserted twice.
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(UserDictionary.Words.CONTENT_URI, inserts.get(0).getUri());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("obtazo", values.getAsString(UserDictionary.Words.WORD));
        assertEquals(200, (int) values.getAsInteger(UserDictionary.Words.FREQUENCY));
    }
}
