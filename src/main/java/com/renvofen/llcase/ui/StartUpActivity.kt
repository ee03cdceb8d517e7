/*
 * Shows the start-up layout, then after 2000 ms opens MainActivity and finishes. onDestroy clears
 * every pending message on the handler, so the delayed start cannot run after destruction.
 */
package com.renvofen.llcase.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.renvofen.llcase.MainActivity
import com.renvofen.llcase.R

class StartUpActivity : AppCompatActivity() {

    private val mainHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start_up)
        mainHandler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }, 2000)
    }

    override fun onDestroy() {
        super.onDestroy()
        mainHandler.removeCallbacksAndMessages(null)
    }
}
