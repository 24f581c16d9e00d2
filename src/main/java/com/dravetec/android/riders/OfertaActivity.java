/*
 * Shows the offer terms in one of two modes, chosen by the hideAccept extra, and loads the terms
 * page into a web view. Accepting opens LoginActivity and closes this screen, while the icon
 * closes it without accepting.
 */
package com.dravetec.android.riders;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.dravetec.android.riders.api.DraveTecAPI;
import com.dravetec.android.riders.dialogs.RetryDialogHandler;

public class OfertaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.oferta);
        findViewById(R.id.icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.buttonAccept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(OfertaActivity.this, LoginActivity.class));
                finish();
            }
        });

        // With hideAccept the accept area is gone and the icon works as a back button; without it
        // the icon stays invisible, so accepting is the only way forward on the screen.
        boolean hideAccept = this.getIntent().getBooleanExtra("hideAccept", false);
        if (hideAccept) {
            findViewById(R.id.acceptButtonWrapper).setVisibility(View.GONE);
        } else {
            findViewById(R.id.icon).setVisibility(View.INVISIBLE);
        }

        // run starts the request with the handler itself as callback. receiveInUiThread then loads
        // the page and hides the progress area, so progress stays visible until the request
        // succeeds.
        new RetryDialogHandler<String>(OfertaActivity.this) {
            @Override
            public void run() {
                super.run();
                DraveTecAPI.getOfertaText(this);
            }

            @Override
            public void receiveInUiThread(String ofertaText) {
                super.receiveInUiThread(ofertaText);
                ((WebView) findViewById(R.id.ofertaText)).loadUrl("http://rides.example/oferta.html");
                findViewById(R.id.progressWrapper).setVisibility(View.GONE);
            }
        }.run();
    }
}
