/*
 * Charges for the plan whose name and price arrive in the intent extras plan and amount. A tap on
 * pay shows the progress bar and posts message 100. The handler then POSTs both values to
 * Utils.paymenturl, with the stored access token in a token header. Success starts Plans and
 * closes this screen, a refusal shows the dialog from Login.attention, and a network error only
 * hides the bar.
 */
package welsavio.com.bubblebathcarwash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pays for the plan that Plans passed in the extras amount and plan, then returns to Plans.
 */
public class Payment extends AppCompatActivity {
    TextView txtplan;
    Button btnpay;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    String amount, plan;
    SharedPreferences sharedPreferences;

    /**
     * Must run after setContentView; the extras are read once here, so amount and plan stay fixed
     * for every tap.
     */
    void init(){
        amount = getIntent().getStringExtra("amount");
        plan = getIntent().getStringExtra("plan");
        txtplan = findViewById(R.id.txt_plan);
        btnpay = findViewById(R.id.btn_pay);
        progressBar = findViewById(R.id.progressBar);
        // With plan FULL SERVICE and amount 40, this shows FULL SERVICE $40.
        txtplan.setText(plan + " $" + amount);
        btnpay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar stays up until a success, an error or the dialog's OK hides it.
                progressBar.setVisibility(View.VISIBLE);
                handler.sendEmptyMessage(100);
            }
        });
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                JSONObject obj = new JSONObject();
                try {
                    // Both values are sent as the strings taken from the extras, so 40 goes out as
                    // the string "40", not as a number.
                    obj.put("amount", amount);
                    obj.put("plan", plan);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.paymenturl, obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getBoolean("success")) {
                                // Plans is started anew rather than given a result; finishing
                                // removes Payment, so Back does not reopen it.
                                Intent intent = new Intent(Payment.this, Plans.class);
                                startActivity(intent);
                                finish();
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // The text shown comes from the server's error.description, and
                                // the user can tap pay again on the same screen.
                                Login.attention(Payment.this, response, progressBar);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("token", sharedPreferences.getString("access_token",""));
                        return headers;
                    }
                };
                // Sent once, as Register's POST is: a retry would pay twice.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(jsonObjectRequest);
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // This is the file Login writes the session to, and getHeaders reads access_token from it.
        sharedPreferences = getSharedPreferences(Utils.sharedfilename,MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
}
