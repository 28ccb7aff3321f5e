/*
 * Response wrapper whose data holds one books page and may be null.
 */
package com.garreno.readability.booklibrary

import com.garreno.readability.infra.apiservices.basemodel.BaseResponseModel

data class LibraryBooksModel(val data: BooksPageModel?) : BaseResponseModel()
