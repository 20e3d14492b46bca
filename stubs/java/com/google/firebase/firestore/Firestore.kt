// Stand-in for Cloud Firestore (com.google.firebase.firestore), which no registry serves: an
// in-memory store of collections of JSON documents (objects mapped with Gson). Writes apply at
// once and return completed tasks; snapshot listeners get the current state on the main thread
// when registered and after every write.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID

class FirebaseFirestore private constructor() {
    internal val gson = Gson()
    private val collections = HashMap<String, LinkedHashMap<String, JsonObject>>()
    private val listeners = LinkedHashSet<Runnable>()
    private val main = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(path: String): List<Pair<String, JsonObject>> =
        synchronized(this) { collections[path]?.map { it.key to it.value.deepCopy() } ?: emptyList() }

    internal fun document(path: String, id: String): JsonObject? = synchronized(this) { collections[path]?.get(id)?.deepCopy() }

    internal fun write(path: String, id: String, change: (JsonObject?) -> JsonObject?): Boolean {
        synchronized(this) {
            val docs = collections.getOrPut(path) { LinkedHashMap() }
            docs[id] = change(docs[id]) ?: return false
            // Every write wakes every listener, whatever its collection or document and even when
            // its results are unchanged; Firestore calls a listener only when what it watches
            // changes.
            listeners.forEach { main.post(it) }
        }
        return true
    }

    internal fun listen(deliver: () -> Unit): ListenerRegistration {
        val listener = object : Runnable {
            override fun run() {
                if (synchronized(this@FirebaseFirestore) { this in listeners }) deliver()
            }
        }
        synchronized(this) { listeners.add(listener) }
        main.post(listener)
        return ListenerRegistration { synchronized(this) { listeners.remove(listener) } }
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filter: (JsonObject) -> Boolean = { true }
) {
    // An empty list gives a query that matches nothing, whereas Firestore rejects an empty whereIn
    // list with an IllegalArgumentException.
    fun whereIn(field: String, values: List<Any>): Query {
        val wanted = values.map { firestore.gson.toJsonTree(it) }
        return Query(firestore, path) { filter(it) && it.get(field) in wanted }
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = firestore.listen {
        val docs = firestore.documents(path).filter { filter(it.second) }
        listener.onEvent(QuerySnapshot(docs.map { DocumentSnapshot(firestore, it.first, it.second) }), null)
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String) = DocumentReference(firestore, path, documentPath)

    fun add(data: Any): Task<DocumentReference> {
        val ref = document(UUID.randomUUID().toString().replace("-", "").substring(0, 20))
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, private val path: String, val id: String) {
    fun set(data: Any): Task<Void> {
        firestore.write(path, id) { firestore.gson.toJsonTree(data).asJsonObject }
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val pairs = listOf(field, value) + moreFieldsAndValues
        // Each field name is stored as one top-level key, dots included, whereas Firestore reads a
        // dotted name as a path into nested maps.
        val found = firestore.write(path, id) { doc ->
            doc?.apply { for (i in pairs.indices step 2) add(pairs[i] as String, firestore.gson.toJsonTree(pairs[i + 1])) }
        }
        return if (found) Tasks.forResult(null) else Tasks.forException(FirebaseFirestoreException("No document to update: $path/$id"))
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration = firestore.listen {
        listener.onEvent(DocumentSnapshot(firestore, id, firestore.document(path, id)), null)
    }
}

class DocumentSnapshot internal constructor(private val firestore: FirebaseFirestore, val id: String, private val data: JsonObject?) {
    fun exists() = data != null

    fun <T> toObject(valueType: Class<T>): T? = data?.let { firestore.gson.fromJson(it, valueType) }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)
