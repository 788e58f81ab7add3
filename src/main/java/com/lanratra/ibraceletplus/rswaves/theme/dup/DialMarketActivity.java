/*
 * Fetches the list of watch faces for the current bracelet and shows one row per face, each
 * opening OtaDialActivity with that face's details. onCreate starts a plain thread that reads the
 * product type and id from iBraceletplusHelper, fetches the JSON over HTTP and posts the text to
 * checkDialServerInfoHandler. The handler, created on the main thread, parses it and calls addDial
 * for each entry. Each row then loads its thumbnail on its own through DownLoadImageTask.
 */
package com.lanratra.ibraceletplus.rswaves.theme.dup;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.lanratra.ibraceletplus.rswaves.BaseActivity;
import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.ota.OtaDialActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class DialMarketActivity extends BaseActivity {

    @BindView(R.id.llDialList)
    LinearLayout llDialList;

    /**
     * The Handler is built with the activity on the main thread, so handleMessage runs there and
     * may add views. The reply must hold a "domain" string and a "daillist" array whose entries
     * have name, filename, image and md5. Bad JSON or a missing key throws into the catch; that
     * includes the "" returned after a failed fetch. Rows added before the failure stay.
     */
    private Handler checkDialServerInfoHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            String result = msg.getData().getString("result");
            Log.i(TAG, "dial list result:" + result);
            try {
                JSONObject mainObject = new JSONObject(result);
                String domain = mainObject.getString("domain");
                JSONArray array = mainObject.getJSONArray("daillist");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    addDial(domain, object.getString("name"), object.getString("filename"), object.getString("image"), object.getString("md5"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    });

    private Runnable checkDialServerInfoRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "checkDialServerInfoRunnable in dial market activity");
            // Both values are stored per bracelet under keys ending in macid and fall back to
            // "default". Their concatenation is the product key, so with nothing stored it is
            // "defaultdefault".
            String productType = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTTYPE-" + macid, "default");
            String productId = iBraceletplusHelper.getRunningData("FUNCTION_DIAL_PRODUCTID-" + macid, "default");

            String result = checkDialServerInfo(productType + productId);

            // This runs on the background thread, so the result crosses to the main thread inside
            // a Bundle.
            Message msg = new Message();
            Bundle data = new Bundle();
            data.putString("result", result);
            msg.setData(data);
            checkDialServerInfoHandler.sendMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_market);

        new Thread(checkDialServerInfoRunnable).start();
    }

    private void addDial(final String domain, final String name, final String filename, final String image, final String md5) {
        // Inflated with attachToRoot false, so the row takes llDialList's layout params but is
        // attached only by addView, after its listener is set.
        View item = getLayoutInflater().inflate(R.layout.item_dial_market, llDialList, false);
        ((TextView) item.findViewById(R.id.tvDialName)).setText(name);
        // The thumbnail address is the domain followed by the entry's image path.
        new DownLoadImageTask((ImageView) item.findViewById(R.id.ivDial)).execute(domain + image);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DialMarketActivity.this, OtaDialActivity.class);
                intent.putExtra("domain", domain);
                intent.putExtra("filename", filename);
                intent.putExtra("imagefilename", image);
                intent.putExtra("md5String", md5);
                intent.putExtra("dialname", name);
                startActivity(intent);
            }
        });
        llDialList.addView(item);
    }

    /**
     * Returns the response body as text, or "" when the request or reading it throws.
     */
    private String checkDialServerInfo(String product_key) {
        try {
            String strURL = String.format("http://download.vendor.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json", product_key);
            HttpPost request = new HttpPost(strURL);
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpResponse response = httpClient.execute(request);
            return EntityUtils.toString(response.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView imageView;

        public DownLoadImageTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap bitmap = null;
            Date currentTime = new Date();
            // The current time in milliseconds is appended as a query parameter, so each request
            // address differs.
            String strURL = urls[0] + "?t=" + String.valueOf(currentTime.getTime());
            try {
                InputStream in = new URL(strURL).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stays null when opening or decoding fails; onPostExecute then sets a null bitmap and
            // the view shows no image.
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            imageView.setImageBitmap(result);
        }
    }
}
