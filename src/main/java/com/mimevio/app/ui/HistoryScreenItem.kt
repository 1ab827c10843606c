/*
 * Draws one History card summarising a device's signal quality: a shortened ID, a sample count, a
 * QualityBar with LegendDot percentages, and a button that opens the server dashboard through an
 * ACTION_VIEW intent. The counts arrive already computed, and only the sample count is read from
 * the entries state, so the card recomposes when that list changes.
 */
package com.mimevio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mimevio.app.BuildConfig
import com.mimevio.app.data.HistoryEntity

/** One History row: summary card opening the server dashboard for this device. */
@Composable
internal fun LazyItemScope.HistoryScreenItem(
    deviceId: String,
    good: Int,
    fair: Int,
    poor: Int,
    total: Int,
    context: Context,
    entries: MutableState<List<HistoryEntity>>
) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("My Coverage Trail", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(4.dp))
            // Shows at most the first 8 characters and always appends an ellipsis, so
            // "abcdef123456" becomes "abcdef12…" and a shorter ID is shown whole.
            Text("Device ID: " + deviceId.take(8) + "\u2026", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            Spacer(modifier = Modifier.height(10.dp))
            // The count comes from the entries list rather than from the total passed in.
            Text("Signal quality (" + entries.value.size + " samples)", fontSize = 12.sp)
            Spacer(modifier = Modifier.height(4.dp))
            QualityBar(good, fair, poor, total)
            Spacer(modifier = Modifier.height(4.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each share is rounded to a whole percent, so counts of 1, 1 and 1 out of 3 show
                // 33% three times and the three labels can sum to other than 100.
                LegendDot(SignalQuality.GOOD, "%.0f".format(good * 100.0f / total.toFloat()) + "%")
                LegendDot(SignalQuality.FAIR, "%.0f".format(fair * 100.0f / total.toFloat()) + "%")
                LegendDot(SignalQuality.POOR, "%.0f".format(poor * 100.0f / total.toFloat()) + "%")
            }
            Spacer(modifier = Modifier.height(10.dp))
            Button(
                onClick = {
                    val base: String = BuildConfig.API_BASE_URL.trimEnd('/')
                    val u = base + "/dashboard/?device_id=" + deviceId
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
                },
                modifier = Modifier.fillMaxWidth(),
                content = { Text("Open dashboard") }
            )
        }
    }
}
