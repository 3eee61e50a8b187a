// Stand-in for the Helpshift SDK's support screens (see Helpshift): the FAQ screens, which have no articles
// without the Helpshift server, and the current user's conversation with a field to write to support.
package com.helpshift;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Collections;

public class HelpshiftActivity extends Activity {
    private LinearLayout layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);
        if (savedInstanceState == null) {
            Helpshift.event("helpshiftSessionStarted", Collections.emptyMap());
        }
        String screen = getIntent().getStringExtra("screen");
        if (screen.equals("conversation")) {
            showConversation();
            return;
        }
        String id = getIntent().getStringExtra("id");
        add(new TextView(this), (id == null ? "FAQs" : "FAQ " + id) + ": none found.");
        // "AFTER_VIEWING_FAQS" offers Contact Us once a single FAQ is shown.
        if (screen.equals("faq") || "ALWAYS".equals(getIntent().getStringExtra("contactUs"))) {
            // On a single FAQ this stub shows the button whatever enableContactUs says, even
            // "NEVER", which hides Contact Us in the SDK.
            add(new Button(this), "Contact Us").setOnClickListener(v -> {
                layout.removeAllViews();
                showConversation();
            });
        }
    }

    private void showConversation() {
        TextView messages = add(new TextView(this), Helpshift.readMessages());
        EditText input = add(new EditText(this), "");
        add(new Button(this), "Send").setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!text.isEmpty()) {
                Helpshift.send(text);
                input.setText("");
                messages.setText(Helpshift.readMessages());
            }
        });
    }

    private <T extends TextView> T add(T view, String text) {
        view.setText(text);
        layout.addView(view);
        return view;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            Helpshift.event("helpshiftSessionEnded", Collections.emptyMap());
        }
    }
}
