/*
 * Shows the home layout and starts Plans when its plans button is tapped; init must run after
 * setContentView, because findViewById looks up the button in that layout.
 */
package welsavio.com.bubblebathcarwash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen after sign-up and sign-in. It opens the wash plans.
 */
public class Home extends AppCompatActivity {
    Button btnplans;

    void init(){
        btnplans = findViewById(R.id.btn_plans);
        btnplans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home is not finished, so Back from Plans returns here.
                Intent intent = new Intent(Home.this, Plans.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        init();
    }
}
