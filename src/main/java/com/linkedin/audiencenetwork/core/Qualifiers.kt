package com.linkedin.audiencenetwork.core

import javax.inject.Qualifier

/** Tells the graph's coroutine contexts apart (DEFAULT_, MAIN_ and IO_COROUTINE_CONTEXT). */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CoroutineContextType(val value: String)

/** Tells apart the instances that each SDK module keeps of its own, such as its Logger. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class ModuleType(val value: String)

/** Tells apart the SDK's plain String and Boolean settings in the graph. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SdkProperty(val value: String)

/** Tells apart semaphores by their number of permits. */
@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class SemaphorePermits(val value: Int)
