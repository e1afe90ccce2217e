/*
 * Looks up a working site address and opens it in the WebView screen once one is known. At
 * creation, get_url queues three requests at once, one for each JSON list of sites. Each response
 * callback, on an OkHttp worker thread, tries its listed sites one after another and writes the
 * first reachable one into mUrl if that is still null. Tapping the image shows a LoadingDialog and
 * checks mUrl every 100 ms on the main thread. Once it is set, the check opens WebView with the
 * address and closes the dialog a second later.
 */
package com.midelor.panda

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Written by OkHttp worker threads and read by the main-thread check, so it is volatile to
     * make a write visible to the main thread; it stays null until some listed site answers with a
     * success status.
     */
    @Volatile private var mUrl: String? = null
    private val TAG: String = MainActivity::class.java.simpleName
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Returns at once because the requests are only queued, so the lookup runs while the
        // layout is shown and before any tap.
        get_url()

        //点击按钮跳转到另外一个页面
        val image_view = findViewById<ImageView>(R.id.imageView)
        // Kept so the code inside the anonymous Runnable can use the activity, where this means
        // the Runnable itself.
        val activity = this
        // 设置按钮点击监听器
        image_view.setOnClickListener {
            // Stays true until mUrl has been set once, then the wait ends after one navigation.
            var waiting = true
            // Each tap creates its own dialog and starts its own check loop, so two taps give two
            // dialogs and two loops.
            val loading = LoadingDialog(activity)
            loading.startLoading()
            // 等待获取到可用域名: checked on the main thread and posted again every 100 ms, so the
            // dialog draws and the screen stays responsive while no address has arrived.
            image_view.post(object : Runnable { override fun run() {
                // The WebView screen reads the address under the key "url" of the extras bundle.
                if(mUrl != null){
                    val bundle = Bundle()
                    bundle.putString("url", mUrl)
                    val intent = Intent(activity, WebView::class.java)
                    intent.putExtras(bundle)

                   // Handler() with no argument uses the looper of the current thread, which is
                   // the main thread here because view posts run there.
                   val handler = Handler()
                   // The delay of 1000 ms keeps the dialog showing while the new activity starts,
                   // then closes it.
                   handler.postDelayed(object :Runnable{
                       override fun run(){
                            loading.dismiss()
                       }
                   },1000)

                    startActivity(intent)
                    // Clearing the flag stops the loop after this run, so only one WebView screen
                    // is started per tap.
                    waiting = false
                }
                // Logged on every run, including the final one that navigates.
                Log.d(TAG,"wait")
                // Queues this same Runnable again; if no site is ever found, the loop keeps
                // running and the dialog stays open.
                if (waiting) image_view.postDelayed(this, 100)
            }})

        }
    }


    // 从仓库获取域名
    fun get_url(){
        // 多个仓库地址
        val url_arr = arrayOf(
            "https://mirror-one.example/list.json",
            "https://mirror-two.example/list.json",
            "https://mirror-three.example/list.json"
        )
        // 第一个仓库地址
        var request = Request.Builder()
            .url(url_arr[0])
            .addHeader("Content-Type", "application/json") // 请求头
            .addHeader("Accept", "application/json") // 请求头
            .build()
        // Each list request has its own client, and the three queued calls run at the same time,
        // so they may finish in any order.
        var client = OkHttpClient() // okhttp客户端
        client.newCall(request).enqueue(object : Callback{ // newCall发起请求   enqueue加入队列 异步处理
            override fun onResponse(call: Call, response: Response) {
                // A list that answers with a non-success status is closed unread and gives no
                // address.
                if(response.isSuccessful){ // 仓库请求成功
                    val repositoryResponse = response.body?.string()
                    // 仓库返回的域名列表 jsonArray
                    val arr = try { JSONObject(repositoryResponse).getJSONArray("sites") } catch (e: JSONException) { return }
                    // With three entries lastIndex is 2 and the loop visits 0, 1, 2; with an empty
                    // array it is -1, and 0..-1 is empty, so nothing is tried.
                    val lastIndex:Int = arr.length() - 1
                    for(count in 0..lastIndex) { // 循环遍历域名
                        // An entry that is not a JSON string is skipped.
                        var target_url:String = arr.get(count) as? String ?: continue
                        if(target_url.indexOf("http") == -1){
                            target_url = "https://$target_url"
                        }
                        val  targetClient = OkHttpClient() // 初始化okhttp客户端
                        // toHttpUrlOrNull gives null for text that is not a valid http or https
                        // URL, and that entry is skipped.
                        val targetRequest = Request.Builder().url(target_url.toHttpUrlOrNull() ?: continue).build()
                        // Synchronous call on the callback thread, so sites are probed one after
                        // another in list order.
                        // A site that can't be reached is skipped like one that answers an error.
                        val targetResponse = try { targetClient.newCall(targetRequest).execute() } catch (e: IOException) { continue } // 请求目标域名 同步请求
                        // isSuccessful depends only on the status code, so the response can be
                        // closed before the check, which frees the connection.
                        targetResponse.close()
                        if(targetResponse.isSuccessful){  // 请求成功
                            // Another list's callback may already have stored an address, and that
                            // address is kept.
                            if(mUrl == null){
                                mUrl = target_url;
                            }
                            Log.d(TAG,target_url)
                            return
                        }else {
                            Log.d(TAG,"okHttp is request error")
                        }
                        // Reached only when the last entry fails, so this return ends the callback
                        // just as the loop's own end would.
                        if(count == lastIndex){
                            return//for循环执行完成 跳出循环
                        }
                    }
                } else response.close()
            }
            // A list that cannot be fetched only prints to standard output and adds no address.
            override fun onFailure(call: Call, e: IOException) { // 仓库请求报错
            println("error")
            println(call)
            }
        })
        // 第二个地址
        var request2 = Request.Builder()
            .url(url_arr[1])
            .addHeader("Content-Type", "application/json") // 请求头
            .addHeader("Accept", "application/json") // 请求头
            .build()
        var client2 = OkHttpClient() // okhttp客户端
        client2.newCall(request2).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // From here on the flow is the same as for the first list, with its own client and
                // callback.
                if(response.isSuccessful) { // 仓库请求成功
                    val repositoryResponse = response.body?.string()
                    // 仓库返回的域名列表 jsonArray
                    val arr = try { JSONObject(repositoryResponse).getJSONArray("sites") } catch (e: JSONException) { return }
                    val lastIndex: Int = arr.length() - 1
                    for (count in 0..lastIndex) { // 循环遍历域名
                        // Unlike the first list, entries here are used as given, so one without its
                        // own scheme is skipped.
                        val target_url: String = arr.get(count) as? String ?: continue
                        val targetClient = OkHttpClient() // 初始化okhttp客户端
                        val targetRequest = Request.Builder().url(target_url.toHttpUrlOrNull() ?: continue).build()
                        val targetResponse =
                            try { targetClient.newCall(targetRequest).execute() } catch (e: IOException) { continue } // 请求目标域名 同步请求
                        targetResponse.close()
                        if (targetResponse.isSuccessful) {  // 请求成功
                            // Only the first address stored across all three lists is kept.
                            if(mUrl == null){
                                mUrl = target_url;
                            }
                            Log.d(TAG, target_url)
                            return
                        } else {
                            Log.d(TAG, "okHttp is request error")
                        }
                        if (count == lastIndex) {
                            return//for循环执行完成 跳出循环
                        }
                    }
                } else response.close()
            }

            override fun onFailure(call: Call, e: IOException) { // 仓库请求报错
                println("error")
                println(call)
            }
        })
        // 第三个地址
        var request3 = Request.Builder()
            .url(url_arr[2])
            .addHeader("Content-Type", "application/json") // 请求头
            .addHeader("Accept", "application/json") // 请求头
            .build()
        var client3 = OkHttpClient() // okhttp客户端
        // The third list is handled like the second: its entries must carry their own scheme.
        client3.newCall(request3).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if(response.isSuccessful) { // 仓库请求成功
                    val repositoryResponse = response.body?.string()
                    // 仓库返回的域名列表 jsonArray
                    val arr = try { JSONObject(repositoryResponse).getJSONArray("sites") } catch (e: JSONException) { return }
                    val lastIndex: Int = arr.length() - 1
                    for (count in 0..lastIndex) { // 循环遍历域名
                        val target_url: String = arr.get(count) as? String ?: continue
                        val targetClient = OkHttpClient() // 初始化okhttp客户端
                        val targetRequest = Request.Builder().url(target_url.toHttpUrlOrNull() ?: continue).build()
                        val targetResponse =
                            try { targetClient.newCall(targetRequest).execute() } catch (e: IOException) { continue } // 请求目标域名 同步请求
                        targetResponse.close()
                        if (targetResponse.isSuccessful) {  // 请求成功
                            // Stored only if neither of the other lists has set an address yet.
                            if(mUrl == null){
                                mUrl = target_url;
                            }
                            Log.d(TAG, target_url)
                            return
                        } else {
                            Log.d(TAG, "okHttp is request error")
                        }
                        if (count == lastIndex) {

                            return//for循环执行完成 跳出循环
                        }
                    }
                } else response.close()
            }

            // As with the other lists, a failed fetch only prints, and mUrl may then come from
            // another list or stay null.
            override fun onFailure(call: Call, e: IOException) { // 仓库请求报错
                println("error")
                println(call)
            }
        })

    }

}
