package com.ixdalio.rx.network.user

/**
 * A page of job types.
 */
class JobTypeModel(val data: Data = Data()) {

    data class Data(val rows: List<JobType> = listOf(), val total: Int = 0)

    data class JobType(val id: String = "", val name: String? = null)
}
