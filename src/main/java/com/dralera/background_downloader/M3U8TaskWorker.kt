/*
 * Declares a worker type that reuses TaskWorker's behavior unchanged.
 */
package com.dralera.background_downloader

import android.content.Context
import androidx.work.WorkerParameters

class M3U8TaskWorker(context: Context, params: WorkerParameters) : TaskWorker(context, params)
