package com.obvevik.changeapp.screens.chat.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.converter.TypeConverters.DateConverter
import com.obvevik.changeapp.data.RetroClient
import com.obvevik.changeapp.screens.contact.data.ContactsRepository
import com.obvevik.changeapp.screens.contact.data.ContractContact
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/*
    Alle Daten, Requests und so weiter liegen in diesem Repository.
 */
object ChatRepository {
    /*
        Logik
        1. Zugriff auf alles findet über das Modell (Sortierung, etc) statt
        2. Laden wird per fetch abgeholt
     */
    var isInitialized = MutableLiveData<Boolean>()
    var isLoading = MutableLiveData<Boolean>()
    var isError = MutableLiveData<String>()
    var messageCount = MutableLiveData<Int>()

    private var chatModel = MutableLiveData<List<ChatModel>>()
    private var modelList: List<ChatModel> = listOf()

    private var getAllCall: Call<ArrayList<MessageResponse>>? = null
    private var sendMessageCall: Call<SendMessageResponse>? = null
    private var markAsReadCall: Call<MarkAsReadResponse>? = null

    init {
        // postValue ist thread safe und setzt den Wert auf dem Main-Thread
        isInitialized.postValue(false)
        isError.postValue("")
        chatModel.postValue(listOf())
        messageCount.postValue(0)

        // Falls bei chatmodel neue Daten kommen, so als messageCount nochmal updaten
        // Der Observar reagiert auf VERÄNDERTE Daten
        chatModel.observeForever(){
            // An empty list leaves messageCount at its previous value.
            if(it!!.isNotEmpty()){
                var count = 0
                // The loop bound comes from modelList, while the values come from chatModel.value.
                // handleResponse sets both from the same sortedList. For example, unreadCount
                // values of 2 and 3 give 5.
                for(i in 0 until (modelList.size)){
                    count += chatModel.value!![i].unreadCount
                }
                messageCount.postValue(count)
            }
        }

        // Alles reinziehen, sobald die Kontakte da sind: ohne sie wird jede Unterhaltung übersprungen
        ContactsRepository.getAll().observeForever { fetchAll() }
    }

    fun markAsRead(contactId: Int){
        isLoading.postValue(true)
        markAsReadCall = RetroClient.getInstance().markAsRead(contactId).also{
            it.enqueue(object : Callback<MarkAsReadResponse> {
                override fun onFailure(call: Call<MarkAsReadResponse>, t: Throwable) {
                    isError.postValue("Fehler beim Abrufen der Nachrichten!")
                    isLoading.postValue(false)
                }

                override fun onResponse(
                    call: Call<MarkAsReadResponse>,
                    response: Response<MarkAsReadResponse>
                ) {
                    // Die Antwort enthält die Infomration, ob alles funktioniert hat
                    // Lass also mal ALLE Dinge neu ziehen, das ist schön für die Synchronisation
                    if(response.isSuccessful && response.body()?.setToRead == true){
                        refreshAll()
                    }
                    isLoading.postValue(false)
                }
            })
        }
    }

    // Biete die Liste zum beobachten auf Änderungen an
    fun get(): LiveData<List<ChatModel>>{
        return chatModel
    }

    // Sende eine Nachricht und aktualisiere alles, dieser Fall funktioniert an sich genauso
    fun sendMessage(contactId: Int, text: String){
        isLoading.postValue(true)
        sendMessageCall = RetroClient.getInstance().sendMessage(text, contactId).also{
            it.enqueue(object : Callback<SendMessageResponse> {
                override fun onFailure(call: Call<SendMessageResponse>, t: Throwable) {
                    isError.postValue("Fehler beim Senden der Nachricht!")
                    isLoading.postValue(false)
                }

                override fun onResponse(call: Call<SendMessageResponse>, response: Response<SendMessageResponse>) {
                    // A send counts as done only when the body carries a uuid.
                    if(response.isSuccessful && response.body()?.uuid != null){
                        refreshAll()
                    }
                    isLoading.postValue(false)
                }
            })
        }
    }

    /**
     * Each call returns a new LiveData, filled once from the current modelList. Later fetches do
     * not update it. It stays empty when nothing is loaded or no conversation matches the contact.
     */
    fun getConversation(byContactId: Int): LiveData<List<MessageResponse>>{
        val liveData: MutableLiveData<List<MessageResponse>> = MutableLiveData()

        if(!modelList.isNullOrEmpty()){
            for(i in 0 until (modelList.size)){
                if(modelList[i].contact.uuid == byContactId){
                    val msg = modelList[i].messages

                    // Message timestamps follow this rule. The first message always shows its
                    // date. For each later message, if it comes within 5 minutes of the one
                    // before, the flag goes on the previous message; otherwise it goes on the
                    // message itself. For example, 10:00, 10:03 and 10:20 flag 10:00 and 10:20
                    // only.
                    for(j in msg.indices){
                        // Flags are only ever set to true here. They are set on the same objects
                        // held in modelList, so flags from earlier calls stay in place.
                        if(j == 0){
                            msg[j].showDate = true
                            continue
                        }

                        val prevMsg = msg[j-1]

                        val beforeTime = DateConverter.toDate(prevMsg.createdAt).time
                        val thisTime = DateConverter.toDate(msg[j].createdAt).time
                        // Innerhalb von 5 Minuten das Datum an der vorherigen Nachricht zeigen
                        if((thisTime - beforeTime) <= 5 * 60 * 1000){
                            prevMsg.showDate = true
                        } else {
                            msg[j].showDate = true
                        }
                    }

                    liveData.postValue(msg)
                }
            }
        }

        return liveData
    }

    fun refreshAll(){
        fetchAll()
    }

    private fun fetchAll(){
        isLoading.postValue(true)
        getAllCall = RetroClient.getInstance().messages.also {
            it.enqueue(object : Callback<ArrayList<MessageResponse>> {
                override fun onFailure(call: Call<ArrayList<MessageResponse>>, t: Throwable) {
                    isError.postValue("Fehler beim Aktualisieren.")
                    isLoading.postValue(false)
                }

                override fun onResponse(
                    call: Call<ArrayList<MessageResponse>>,
                    response: Response<ArrayList<MessageResponse>>
                ) {
                    // A non-2xx response ends loading here. A 2xx response leaves clearing
                    // isLoading to handleResponse.
                    if (response.isSuccessful) {
                        response.body()?.let {
                            handleResponse(it)
                        }
                    } else {
                        isLoading.postValue(false)
                        isError.postValue("Fehler beim Aktualisieren.")
                    }
                }

            })
        }

    }

    // Hier kommt die Antwort an
    // Wir spielen die Daten nur in das Model, dieses nutzen wir dann um alles zu lesen
    internal fun handleResponse(result: ArrayList<MessageResponse>) {
        // Nutze Maps um alles zu gruppieren, das ist so mit ArrayList ziemlich ahrend
        val chatModelList: ArrayList<ChatModel> = arrayListOf()
        val groupedList: HashMap<Int, ArrayList<MessageResponse>> = hashMapOf()

        // handleResponse throws if no user is logged in.
        val currentUser = ChAppManager.currentUser!!
        // Zuerst kriege alle einzigartigen userids aus der Liste um sicher zu sein, dass wir über
        // alle Unterhaltungen Gehen
        val userIdentifier: MutableSet<Int> = mutableSetOf()

        for(i in result){userIdentifier.add(i.sender); userIdentifier.add(i.recipient)}
        // Only other users become keys, so a conversation is never keyed by the current user.
        userIdentifier.remove(currentUser.id) //Ich will nur das zeug der anderen User haben

        // die einzigartigen User können jetzt iteriert werden, dadurch kriegen wir alle
        // Konversationen
        for(i in userIdentifier){groupedList[i] = arrayListOf()}

        // groupedList hat die userIDs und dann die nachrichten in einem ArrayList, da
        // wir reference System haben, kann nun der output in einer for schleife einfach abgespeichert werden
        for(msg in result){
            // Each message lands under its chat partner. The current user's id has no key, so that
            // lookup returns null and is skipped. A message from 7 to the current user 3 goes
            // under 7 only.
            groupedList[msg.recipient]?.add(msg)
            groupedList[msg.sender]?.add(msg)
        }

        // Jetzt alles iterieren
        for(userId in groupedList.keys){
            val contact: ContractContact? = ContactsRepository.getOneById(userId)

            // Ok jetzt hab ich den Kontakt also allgemeine Daten haben wir auch

            // also hol mir mal alle nachrichten eines Nutzers
            val messages = groupedList[userId]!!
            var unreadCount = 0

            // Gesamtzahl der ungelesenen ermitteln, dazu müssen wir wissen, wer eigentlich der
            // Absender war.
            for(i in messages){
                // Only unread messages from the partner count; the user's own sent messages never
                // do.
                if(!i.isRead) if(i.sender != ChAppManager.currentUser!!.id) unreadCount++
            }

            // Gesamt sortierten Array nehmen, lästig aber geht..
            val messagesArray = messages.sortedBy { i -> i.createdAt }
            val newest = DateConverter.toDate(messagesArray.last().createdAt)

            // Und jetzt alles in ein ChatModel.. das wird unser Endergebnis dieser Funktion
            val chatModelInstance = ChatModel(
                contact = (contact ?: continue), // wenn contact null ist, führe continue aus
                messages = messagesArray,
                newestMessage = newest,
                unreadCount = unreadCount,
                read = (unreadCount == 0)
            )

            chatModelList.add(chatModelInstance)
        }

        // Default ist ASC, also kommen zuerst die ungelesenen
        val sortedList = chatModelList.sortedBy { it.read }
        chatModel.postValue(sortedList)
        modelList = sortedList

        // isInitialized becomes true only after the first handled response.
        isInitialized.postValue(true)
        isLoading.postValue(false)
    }

}
