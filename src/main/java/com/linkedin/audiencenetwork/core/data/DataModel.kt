package com.linkedin.audiencenetwork.core.data

/** Marks a class that a network response can be parsed into with Gson. */
interface DataModel
