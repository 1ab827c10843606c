/*
 * Serializes batch payloads to JSON and stores each one as an outbox row tagged with a kind
 * string, so both payload types share one table. The insert finishes before
 * UploadScheduler.enqueueNow is called, so the row is already stored when scheduling begins.
 */
package com.mimevio.app.data

import android.content.Context
import com.mimevio.app.net.CallSessionBatchPayload
import com.mimevio.app.net.MeasurementBatchPayload
import com.mimevio.app.work.UploadScheduler
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

object OutboxRepository {
    /**
     * Built on first use. The Kotlin reflection factory lets Moshi serialize the Kotlin payload
     * classes.
     */
    private val moshi: Moshi by lazy {
        Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    }

    private fun dao(ctx: Context) = SifiDatabase.get(ctx).outboxDao()

    suspend fun enqueueMeasurement(context: Context, payload: MeasurementBatchPayload) {
        val json = moshi.adapter(MeasurementBatchPayload::class.java).toJson(payload)
        dao(context).insert(OutboxEntity(kind = "MEASUREMENT", payload = json))
        UploadScheduler.enqueueNow(context)
    }

    suspend fun enqueueCallSessions(context: Context, payload: CallSessionBatchPayload) {
        val json = moshi.adapter(CallSessionBatchPayload::class.java).toJson(payload)
        dao(context).insert(OutboxEntity(kind = "CALL_SESSIONS", payload = json))
        UploadScheduler.enqueueNow(context)
    }
}
