package com.velvinix.sclient.base;

import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.github.kittinunf.fuel.FuelKt;
import com.github.kittinunf.fuel.core.FuelError;
import com.github.kittinunf.fuel.json.FuelJson;
import com.github.kittinunf.fuel.json.FuelJsonKt;
import com.github.kittinunf.result.Result;
import com.velvinix.sclient.app.App;

import java.util.List;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Base of every activity: the app's preferences (getStore(), or store from Kotlin), the login call and
 * the running App.
 */
public class BaseActivity extends AppCompatActivity {

    public SharedPreferences getStore() {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE);
    }

    /** Posts the account to App's login URL; the callback gets Fuel's result of responseJson. */
    public void login(String user, String passwd, Function1<? super Result<FuelJson, ? extends FuelError>, Unit> callback) {
        List<Pair<String, String>> params = List.of(new Pair<>("user", user), new Pair<>("passwd", passwd));
        FuelJsonKt.responseJson(FuelKt.httpPost(App.instance.getLogin_url(), params),
                (request, response, result) -> callback.invoke(result));
    }

    public App App() {
        return (App) getApplication();
    }
}
