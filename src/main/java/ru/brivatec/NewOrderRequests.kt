/*
 * Suspending wrappers that run NewOrder's order and offer requests on Dispatchers.Default,
 * suspending the caller until each request finishes.
 */
package ru.brivatec

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun repeatOrder() {
    withContext(Dispatchers.Default){
        NewOrder.sendOrder()
    }
}

suspend fun sendOrderOfferInBackground(){
    withContext(Dispatchers.Default){
        NewOrder.sendOrderOffer()
    }
}

suspend fun sendOrderInBackground(){
    withContext(Dispatchers.Default){
        NewOrder.sendOrder()
    }
}
