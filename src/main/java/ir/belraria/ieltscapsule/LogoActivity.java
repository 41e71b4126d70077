package ir.belraria.ieltscapsule;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import store.billing.StoreBilling;

/**
 * The launcher: shows the logo, then the lesson list. Started with "checkLicence", it asks the
 * app store whether the full version ("gold") is bought, records it and goes back.
 */
public class LogoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logo);

        // This branch shows no logo delay. It finishes at once and goes back to the screen that
        // asked.
        if (getIntent().getBooleanExtra("checkLicence", false)) {
            boolean purchased = StoreBilling.isPurchased("gold");
            // Only a purchase is written, so an unpaid answer never clears an earlier "gold" =
            // true.
            if (purchased)
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("gold", true).apply();
            Toast.makeText(this, purchased ? "نسخه کامل فعال شد." : "خریدی یافت نشد.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            // The list opens after 1500 ms, which StartTest matches by idling the looper that
            // long. finish keeps Back on the list from returning to the logo.
            findViewById(R.id.logo).postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(LogoActivity.this, ItemListActivity.class));
                    finish();
                }
            }, 1500);
        }
    }
}
