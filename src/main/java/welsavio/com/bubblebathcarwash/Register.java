/*
 * Collects account and car details, checks them on the device, and posts them as a JSON
 * registration request. The submit button calls validate, which shows the spinner and posts
 * message 100 only when the checks pass; the handler then builds the body and queues the POST. A
 * success response stores the user id, access token and two flags in the shared preferences file
 * and opens Home. A failure response shows the server's description in a dialog. The sign-in link
 * opens Login and finishes this screen.
 */
package welsavio.com.bubblebathcarwash;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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

public class Register extends AppCompatActivity {
    /**
     * txtcmodel is the only one of these inputs that validate does not require.
     */
    EditText txtname, txtemail, txtusername, txtpass, txtcpass, txtcmake, txtcmodel, txtccolor, txtcyear, txttagnumber;
    TextView txtsignin;
    Button btnsubmit;
    ProgressBar progressBar;
    RequestQueue requestQueue;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    void init(){
        txtname = findViewById(R.id.input_name);
        txtemail = findViewById(R.id.input_email);
        txtusername = findViewById(R.id.input_username);
        txtpass = findViewById(R.id.input_password);
        txtcpass = findViewById(R.id.input_conpassword);
        txtcmake = findViewById(R.id.input_cmake);
        txtcmodel = findViewById(R.id.input_cmodel);
        txtccolor = findViewById(R.id.input_ccolor);
        txtcyear = findViewById(R.id.input_cyear);
        txttagnumber = findViewById(R.id.input_tagnumber);
        progressBar = findViewById(R.id.progressBar);

        btnsubmit = findViewById(R.id.btn_signup);
        txtsignin = findViewById(R.id.link_signin);
        txtsignin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Register.this, Login.class);
                startActivity(intent);
                finish();
            }
        });
        btnsubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }
    /**
     * Compares raw text, while the handler sends trimmed text, so a name of three spaces passes
     * here and goes out as an empty string. The password pair is also compared untrimmed. When a
     * check fails nothing visible happens: password abc with confirmation abd leaves the spinner
     * hidden and queues no request.
     */
    void validate(){
        if (!txtname.getText().toString().equals("") && !txtemail.getText().toString().equals("") && !txtusername.getText().toString().equals("") && !txtpass.getText().toString().equals("") && !txtcpass.getText().toString().equals("") && txtpass.getText().toString().equals(txtcpass.getText().toString()) && !txtcmake.getText().toString().equals("") && !txtccolor.getText().toString().equals("") && !txtcyear.getText().toString().equals("") && !txttagnumber.getText().toString().equals("")){
            progressBar.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(100);
        }
    }
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 100) {
                // Every value goes out as a trimmed string, including car_year, and gcm_id is
                // always empty. These keys make up the body the register endpoint reads.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("full_name", txtname.getText().toString().trim());
                    obj.put("username", txtusername.getText().toString().trim());
                    obj.put("car_brand", txtcmake.getText().toString().trim());
                    obj.put("car_number", txttagnumber.getText().toString().trim());
                    obj.put("car_year", txtcyear.getText().toString().trim());
                    obj.put("car_model", txtcmodel.getText().toString().trim());
                    obj.put("email", txtemail.getText().toString().trim());
                    obj.put("password", txtpass.getText().toString().trim());
                    obj.put("car_color", txtccolor.getText().toString().trim());
                    obj.put("gcm_id","");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // the password is masked in the log output
                Log.i("register data", obj.toString().replace("\"password\":" + JSONObject.quote(obj.optString("password")), "\"password\":\"***\""));

                // This request adds no custom headers. The access token only arrives in this
                // response.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Utils.userbaseurl + "register.json", obj, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // the access token is masked in the log output
                        JSONObject logged = response.optJSONObject("response");
                        // Uses opt calls so that building the log line does not throw when
                        // response or access_token is missing. In that case the body is logged
                        // unmasked as is.
                        String token = logged != null ? logged.optString("access_token") : "";
                        Log.i("Register Response", token.isEmpty() ? response.toString() : response.toString().replace(JSONObject.quote(token), "\"***\""));
                        try {
                            // A missing key in either branch, or an is_subscribed or is_admin
                            // value that getInt cannot read as a number, throws JSONException. The
                            // exception is only printed, the spinner stays visible and nothing is
                            // stored.
                            if (response.getBoolean("success")) {
                                JSONObject jsonObject = response.getJSONObject("response");
                                String userid = jsonObject.getString("id");
                                String access_token = jsonObject.getString("access_token");
                                int is_subscribed = jsonObject.getInt("is_subscribed");
                                int isadmin = jsonObject.getInt("is_admin");

                                // Plans reads access_token from this same file and sends it as its
                                // token header. commit writes synchronously, so the values are
                                // saved before Home is started.
                                editor = sharedPreferences.edit();
                                editor.putString("userid", userid);
                                editor.putString("access_token", access_token);
                                editor.putInt("is_subscribed", is_subscribed);
                                editor.putInt("isadmin",isadmin);
                                editor.commit();

                                Intent intent = new Intent(Register.this, Home.class);
                                startActivity(intent);
                                // Finishing after startActivity removes the form from the back
                                // stack, so Back from Home does not return here.
                                finish();
                                progressBar.setVisibility(View.GONE);
                            } else {
                                JSONObject jsonObject = response.getJSONObject("error");
                                String description = jsonObject.getString("description");
                                // The spinner stays visible behind the dialog and is hidden only
                                // in the OK handler.
                                AlertDialog.Builder builder = new AlertDialog.Builder(Register.this);
                                builder.setTitle("Attention");
                                builder.setMessage(description);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });
                                builder.show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP error only hides the spinner. No message is shown, and
                        // the form keeps its contents for another tap.
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // Same single-attempt policy as Plans: with -1 as the retry limit, the first
                // failure goes straight to the error listener.
                jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                requestQueue.add(jsonObjectRequest);
            }
        }
    };
    /**
     * The preferences and the queue must exist before init, because a submit tap can reach the
     * handler, which uses both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        sharedPreferences = getSharedPreferences(Utils.sharedfilename,MODE_PRIVATE);
        requestQueue = Volley.newRequestQueue(this);
        init();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads when the screen is destroyed, including after
        // finish following a successful registration.
        requestQueue.stop();
    }
}
