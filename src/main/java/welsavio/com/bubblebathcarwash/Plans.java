/*
 * Shows three wash-plan tiles, tints green the one the server reports for the current user, and
 * passes a tapped plan's label and price to the Payment screen. onCreate opens the shared
 * preferences file and a Volley queue. init then wires the tiles, shows the spinner and posts
 * message 100 to the handler, which sends an authenticated GET. Its callbacks hide the spinner
 * and, if the plan name matches, tint one tile. Tapping any tile starts Payment and finishes this
 * activity, so it leaves the back stack.
 */
package welsavio.com.bubblebathcarwash;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plans extends AppCompatActivity {
    RelativeLayout plan1,plan2,plan3;
    String code="", plan="";
    boolean is_expired;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    /**
     * Each tile id maps to a fixed amount and plan label, both sent as string extras. The labels
     * are the same strings the response handler compares plan_name against, so the tinted tile and
     * the plan sent to Payment use one naming. Any other view id falls through and does nothing.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.plan1:
                    Intent i = new Intent(Plans.this, Payment.class);
                    i.putExtra("amount", "30");
                    i.putExtra("plan", "BASIC EXTERIOR");
                    startActivity(i);
                    finish();
                    break;
                case R.id.plan2:
                    Intent i2 = new Intent(Plans.this, Payment.class);
                    i2.putExtra("amount", "40");
                    i2.putExtra("plan", "FULL SERVICE");
                    startActivity(i2);
                    finish();
                    break;
                case R.id.plan3:
                    Intent i3 = new Intent(Plans.this, Payment.class);
                    i3.putExtra("amount", "50");
                    i3.putExtra("plan", "THE WORKS");
                    startActivity(i3);
                    finish();
                    break;
            }
        }
    };
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Must run after setContentView, because every lookup reads the inflated layout. The handler
     * field is already built when the message is posted, since field initializers run at
     * construction, before onCreate.
     */
    void init(){
        plan1 = findViewById(R.id.plan1);
        plan2 = findViewById(R.id.plan2);
        plan3 = findViewById(R.id.plan3);
        progressBar = findViewById(R.id.progressBar);
        plan1.setOnClickListener(clickListener);
        plan2.setOnClickListener(clickListener);
        plan3.setOnClickListener(clickListener);
        progressBar.setVisibility(View.VISIBLE);
        handler.sendEmptyMessage(100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plans);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename,MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        requestQueue.stop();
    }
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, and only
     * what 100 is acted on. Volley delivers both listeners on the main thread, so the callbacks
     * touch views directly.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100){
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, Utils.couponbaseurl + "user.json", null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i("Plans Response",response.toString());
                        // Hidden before parsing, so the spinner goes away whatever the body holds.
                        progressBar.setVisibility(View.GONE);
                        try {
                            if (response.getBoolean("success")){
                                JSONArray jsonArray = response.getJSONArray("response");
                                // Only the first entry is read. An empty array, a false success
                                // flag or an unmatched name leaves every tile untinted. The match
                                // is exact and case-sensitive, so "Full Service" tints nothing.
                                if (jsonArray.length()>0){
                                    JSONObject obj = jsonArray.getJSONObject(0);
                                    code = obj.getString("code");
                                    plan = obj.getString("plan_name");
                                    is_expired = obj.getBoolean("is_expired");
                                    if(plan.equals("BASIC EXTERIOR"))
                                    {
                                        plan1.setBackgroundColor(Color.GREEN);
                                    }else if(plan.equals("FULL SERVICE"))
                                    {
                                        plan2.setBackgroundColor(Color.GREEN);
                                    }else if(plan.equals("THE WORKS"))
                                    {
                                        plan3.setBackgroundColor(Color.GREEN);
                                    }
                                }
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
                // The initial timeout is zero and the retry limit is -1. Volley's
                // remaining-attempt check fails on the first error, so the request is tried once
                // and a failure goes straight to the error listener.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(jsonObjectRequest);
            }
        }
    };
}
