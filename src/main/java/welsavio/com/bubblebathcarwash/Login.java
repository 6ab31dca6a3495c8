/*
 * Signs a user in. A tap on login checks that both fields hold text, shows the progress bar and
 * posts message 100 to the handler, which builds the JSON body and queues a Volley POST to
 * Utils.userbaseurl plus login.json. On success the response's id, access_token, is_subscribed and
 * is_admin go into shared preferences as userid, access_token, is_subscribed and isadmin, and Home
 * replaces this screen. A refusal goes to attention, which Payment also calls, and a network error
 * only hides the bar.
 */
package welsavio.com.bubblebathcarwash;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in form and the program's start. It posts the username and password, stores the returned
 * session in shared preferences as Register does and opens Home.
 */
public class Login extends AppCompatActivity {
    EditText txtusername, txtpass;
    TextView txtsignup;
    Button btnlogin;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    /**
     * Binds the views of activity_login, so it must follow setContentView; the sign-up link and
     * the login button get their listeners here.
     */
    void init(){
        txtusername = findViewById(R.id.input_username);
        txtpass = findViewById(R.id.input_password);
        progressBar = findViewById(R.id.progressBar);

        btnlogin = findViewById(R.id.btn_login);
        txtsignup = findViewById(R.id.link_signup);
        txtsignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login.this, Register.class);
                startActivity(intent);
                // Finishing keeps Login from being left under Register in the back stack.
                finish();
            }
        });
        btnlogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }
    /**
     * Checks the raw text, while the handler sends it trimmed, so a password of two spaces passes
     * here but is sent empty; if either field is empty the tap does nothing, and no message is
     * shown.
     */
    void validate(){
        if (!txtusername.getText().toString().equals("") && !txtpass.getText().toString().equals("")){
            progressBar.setVisibility(View.VISIBLE);
            // The request is built in the handler, not here, and 100 is the only message code the
            // handler acts on.
            handler.sendEmptyMessage(100);
        }
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("username", txtusername.getText().toString().trim());
                    obj.put("password", txtpass.getText().toString().trim());
                    obj.put("gcm_id","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.userbaseurl + "login.json", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getBoolean throws JSONException when success is absent, and the
                            // catch below only prints it.
                            if (response.getBoolean("success")) {
                                JSONObject jsonObject = response.getJSONObject("response");
                                // The editor comes from the preferences that onCreate fetched;
                                // commit writes synchronously, so Home can read the values as soon
                                // as it starts.
                                editor = sharedPreferences.edit();
                                editor.putString("userid", jsonObject.getString("id"));
                                editor.putString("access_token", jsonObject.getString("access_token"));
                                // If getInt throws because a field is missing, commit is never
                                // reached, so none of the values put above is saved.
                                editor.putInt("is_subscribed", jsonObject.getInt("is_subscribed"));
                                editor.putInt("isadmin", jsonObject.getInt("is_admin"));
                                editor.commit();

                                Intent intent = new Intent(Login.this, Home.class);
                                startActivity(intent);
                                finish();
                                progressBar.setVisibility(View.GONE);
                            } else {
                                // The bar stays visible until the dialog's OK hides it.
                                attention(Login.this, response, progressBar);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network error shows no dialog; the bar is hidden so the user can tap
                        // again.
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // A zero timeout and -1 retries: DefaultRetryPolicy allows a retry only while the
                // raised retry count is at most the maximum, so a failed login is never resent.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(jsonObjectRequest);
            }
        }
    };
    /**
     * Shows the server's error description as Register does; the progress bar hides when the user taps OK.
     */
    static void attention(AppCompatActivity activity, JSONObject response, final ProgressBar progressBar) throws JSONException {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Attention");
        // Reads error.description; if either is missing, the JSONException goes to the caller,
        // which only prints it, and no dialog is shown.
        builder.setMessage(response.getJSONObject("error").getString("description"));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressBar.setVisibility(View.GONE);
            }
        });
        builder.show();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename,MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the dispatcher threads of the queue this activity made in onCreate; each activity
        // builds and stops its own queue.
        requestQueue.stop();
    }
}
