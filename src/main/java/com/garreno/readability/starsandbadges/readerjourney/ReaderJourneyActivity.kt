package com.garreno.readability.starsandbadges.readerjourney

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import com.garreno.readability.core.data.models.datamodels.Reader

class ReaderJourneyActivity : ComponentActivity() {
    private lateinit var viewModel: ReaderJourneyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the "reader" extra is missing or not a Reader.
        val reader = intent.getSerializableExtra("reader") as Reader

        viewModel = ViewModelProvider(this).get(ReaderJourneyViewModel::class.java)
        // Fails when chid is null. This runs on every onCreate, including recreation.
        viewModel.getJourneyData(reader.chid!!)
        setContent {
            ContentView(this, viewModel, reader)
        }
    }
}
