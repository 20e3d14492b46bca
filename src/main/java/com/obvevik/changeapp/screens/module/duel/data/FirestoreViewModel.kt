/*
 * Keeps the signed-in user's quiz duels in sync with Firestore and exposes them as LiveData for
 * the duel screens. Games and rounds live in two collections whose names end in a
 * customer-specific suffix, and games point to their rounds by id. Snapshot listeners post decoded
 * games, rounds and CombinedQuiz views built by combinedMapper, which works out whose turn it is
 * and whether a game has expired. A new duel is set up by calling createRounds first and passing
 * the ids it returns to createGame. Listener registrations are held so that resetCurrent, a reload
 * or onCleared can detach them.
 */
package com.obvevik.changeapp.screens.module.duel.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.ktx.firestore
import com.google.firebase.firestore.ktx.toObject
import com.google.firebase.ktx.Firebase
import com.obvevik.changeapp.ChApp
import com.obvevik.changeapp.auth.ChAppManager
import com.obvevik.changeapp.helper.PrefsHelper
import com.obvevik.changeapp.helper.md5
import com.obvevik.changeapp.screens.contact.data.ContractContact
import com.obvevik.changeapp.screens.module.duel.OverviewFragment
import timber.log.Timber

class FirestoreViewModel : ViewModel() {
    private val db: FirebaseFirestore = Firebase.firestore

    /**
     * Read once when the ViewModel is built, so both collection references stay fixed for its
     * lifetime.
     */
    private val customerId = PrefsHelper.getCustomerId(ChApp.instance.applicationContext)
    // The live build uses the plain customer id as collection suffix, other builds a "_dev" one
    private val nodeSuffix = if ("live" == "live") customerId else "${customerId}_dev"
    private val roundsRef: CollectionReference = db.collection("QuizRounds_$nodeSuffix")
    private val gamesRef: CollectionReference = db.collection("QuizGames_$nodeSuffix")

    private val roundsModel = MutableLiveData<List<QuizRound>>()
    internal val gamesModel = MutableLiveData<List<QuizGame>>()
    private val currentGameModel = MutableLiveData<QuizGame>()

    private val combinedModel = MutableLiveData<List<CombinedQuiz>>()
    val combined: LiveData<List<CombinedQuiz>> get() = combinedModel

    val myGames: LiveData<List<QuizGame>> get() = gamesModel

    val myRounds: LiveData<List<QuizRound>> get() = roundsModel

    val currentGame: LiveData<QuizGame> get() = currentGameModel

    private var listenerCurrent: ListenerRegistration? = null
    private var listenerCombined: ListenerRegistration? = null
    private var listenerGames: ListenerRegistration? = null

    /**
     * Starts the games listener at construction, so myGames fills without any call from the UI.
     */
    init {
        loadGames()
    }

    /**
     * Detaches the current-game and combined listeners but leaves the games listener running; the
     * fields keep the old registrations, and removing them again later does no harm.
     */
    fun resetCurrent() {
        currentGameModel.postValue(null)
        listenerCurrent?.remove()
        listenerCombined?.remove()
    }

    private fun loadGames() {
        // Runs only if a user is signed in at construction; otherwise no games listener is ever
        // attached.
        ChAppManager.currentUser?.let { currentUser ->
            listenerGames = gamesRef.addSnapshotListener { snapshot, e ->
                if (snapshot == null) {
                    Timber.e(e, "Error fetching snapshot")
                    return@addSnapshotListener
                }

                // The try wraps the whole mapping, so one document that fails to decode empties
                // the entire list rather than skipping that document.
                var allGames = try {
                    snapshot.documents.mapNotNull { it.toObject<QuizGame>() }
                } catch (e: Exception) {
                    listOf<QuizGame>()
                }
                allGames = allGames.filter { it.hasUser(currentUser.id) }
                gamesModel.postValue(allGames)
            }
        }
    }

    /**
     * Replaces any earlier single-game listener, so only the most recent id keeps posting to
     * currentGame.
     */
    fun loadGameById(id: String) {
        listenerCurrent?.remove()
        listenerCurrent = gamesRef.document(id).addSnapshotListener { snapshot, _ ->
            val currentQuiz = try {
                snapshot?.toObject<QuizGame>()
            } catch (e: Exception) {
                null
            }
            currentGameModel.postValue(currentQuiz)
        }
    }

    /**
     * Collects the round ids of every given game, then listens to the whole rounds collection and
     * keeps only rounds in that set.
     */
    fun loadRounds(games: List<QuizGame>) {
        val rounds = games.map { game -> game.quizRounds; }.flatten()
        // With no round ids, combined is cleared to null and nothing is attached.
        if (rounds.isEmpty()) {
            combinedModel.postValue(null)
            return
        }
        listenerCombined?.remove()
        listenerCombined = roundsRef.addSnapshotListener { snapshot, e ->
            snapshot?.let { qs ->
                var allRounds = try {
                    qs.documents.mapNotNull { it.toObject<QuizRound>() }
                } catch (e: Exception) {
                    listOf<QuizRound>()
                }
                allRounds = allRounds.filter { round -> rounds.contains(round.documentID) }
                // Each game is mapped against all the filtered rounds; combinedMapper keeps only
                // that game's own rounds.
                val quizzes = games.map { combinedMapper(it, allRounds) }
                combinedModel.postValue(quizzes)
                roundsModel.postValue(allRounds)
            }
            e?.let { Timber.e(it, "Error fetching snapshot") }
        }
    }

    /**
     * Adds one round document per duel round and reports their ids once every add has succeeded; a
     * failed add reports null.
     */
    fun createRounds(onCompletion: (roundIds: List<String>?) -> Unit) {
        val roundIds = mutableListOf<String>()
        for (i in 0 until OverviewFragment.DuelMaxRounds) {
            // Turns alternate by index: rounds 0 and 2 start with player A, rounds 1 and 3 with
            // player B.
            val state = if (i % 2 == 0) QuizRoundState.PlayerATurn else QuizRoundState.PlayerBTurn
            roundsRef.add(
                QuizRound(
                    index = i,
                    state = state.ordinal,
                )
            )
                .addOnSuccessListener { ref ->
                    roundIds.add(ref.id)
                    // The id list is filled in the order the writes succeed, so it need not follow
                    // round index.
                    updateRoundId(ref.id)
                    // Completion waits for all four writes, whichever order they finish in.
                    if (roundIds.size == OverviewFragment.DuelMaxRounds) {
                        onCompletion(roundIds)
                    }
                }
                .addOnFailureListener { onCompletion(null) }
        }
    }

    /**
     * Stores each round's own id in its documentID field, which loadRounds, combineCurrent and
     * updateRound depend on.
     */
    private fun updateRoundId(roundId: String) {
        roundsRef.document(roundId).update("documentID", roundId)
            .addOnFailureListener { Timber.e("Failed to set documentID in round") }
    }

    /**
     * Writes a new game with the signed-in user as player A and the given contact as player B, and
     * reports the new id or null on failure. With no current user nothing is written and
     * onCompletion is not called.
     */
    fun createGame(opponent: ContractContact, roundIds: List<String>, onCompletion: (String?) -> Unit) {
        ChAppManager.currentUser?.let { me ->
            val playerA = ContractContact(
                me.id,
                me.lastName,
                me.firstName,
                me.emailAddress,
                me.pseudonym,
                me.anonymous,
                "",
                me.achievementPoints,
                me.numberOfComments,
                me.image,
                me.deleted
            )
            gamesRef.add(QuizGame(playerA = playerA, playerB = opponent, quizRounds = roundIds.toMutableList()))
                .addOnSuccessListener { ref ->
                    updateGameId(ref.id)
                    onCompletion(ref.id)
                }
                .addOnFailureListener { onCompletion(null) }
        }
    }

    /**
     * Writes the game's own id into its documentID field; combinedMapper copies that field into
     * gameID.
     */
    private fun updateGameId(gameId: String) {
        gamesRef.document(gameId).update("documentID", gameId)
            .addOnFailureListener { Timber.e("Failed to set documentID in round") }
    }

    /**
     * Queries only this game's rounds by documentID and calls onCompletion on every snapshot, so
     * the callback can run many times.
     */
    fun combineCurrent(game: QuizGame, onCompletion: (CombinedQuiz) -> Unit) {
        listenerCombined?.remove()
        listenerCombined = roundsRef.whereIn("documentID", game.quizRounds).addSnapshotListener { qs, _ ->
            val rounds = mutableListOf<QuizRound>()
            qs?.documents?.forEach {
                // Here each document is decoded on its own, so a bad round is skipped without
                // losing the rest.
                try {
                    it.toObject<QuizRound>()?.let { round -> rounds.add(round) }
                } catch (e: Exception) {
                }
            }
            onCompletion(combinedMapper(game, rounds.sortedBy { round -> round.index }))
        }
    }

    /**
     * Overwrites the whole round document by its documentID, so that field must already be set.
     */
    fun updateRound(round: QuizRound) {
        roundsRef.document(round.documentID).set(round).addOnFailureListener { Timber.e("Failed to update round") }
    }

    /**
     * Moves the game to its next round only when the round reaches RoundOver; any other state
     * reports success at once without writing.
     */
    fun updateGameState(state: Int, data: CombinedQuiz, onCompletion: (errorText: String?) -> Unit) {
        if (state != QuizRoundState.RoundOver.ordinal) {
            onCompletion(null)
            return
        }
        // Example: roundIndex 2 gives index 3; roundIndex 3 gives 4, which is clamped back to 3.
        val index = (data.roundIndex + 1).coerceIn(0..3)
        // On the final round lastPlayed becomes -1, which combinedMapper treats as never expiring;
        // otherwise it restarts the expiry clock.
        val lastPlayed = if (data.roundIndex + 1 >= OverviewFragment.DuelMaxRounds) -1L else System.currentTimeMillis()
        gamesRef.document(data.gameID)
            .update(
                "actualRoundIndex", index,
                "lastPlayed", lastPlayed
            )
            .addOnSuccessListener { onCompletion(null) }
            .addOnFailureListener { onCompletion(it.localizedMessage) }
    }

    /**
     * Sorts the game's rounds by index and reads the turn from the round that matches
     * actualRoundIndex; with no such round the state defaults to ordinal 0.
     */
    private fun combinedMapper(g: QuizGame, models: List<QuizRound>) : CombinedQuiz {
        val rounds = models.filter { round -> g.quizRounds.contains(round.documentID) }.sortedBy { round -> round.index }
        val currentRound = rounds.firstOrNull { round -> round.index == g.actualRoundIndex }
        val roundState = with(currentRound?.state) { this ?: 0 }

        // The opponent is whichever player is not the signed-in user; with no user, player A is
        // used.
        val opponent = ChAppManager.currentUser?.let { u ->
            if (u.id == g.playerA.uuid) g.playerB else g.playerA
        } ?: g.playerA
        val opponentIsB = opponent == g.playerB

        // Example: PlayerATurn with player A as opponent gives -1 (their turn); with the user as
        // player A it gives 1 (my turn); any other state gives 0.
        val nextTurn = when (roundState) {
            QuizRoundState.PlayerATurn.ordinal -> {
                if (opponent == g.playerA) -1 else 1
            }
            QuizRoundState.PlayerBTurn.ordinal -> {
                if (opponent == g.playerB) -1 else 1
            }
            else -> {
                0
            }
        }

        // One week is 604,800,000 ms, which still fits in an Int; the sum is computed as a Long
        // because lastPlayed is one.
        val weekMillis = 7 * 24 * 60 * 60 * 1000
        val tooLate = g.lastPlayed != -1L && (g.lastPlayed + weekMillis) <= System.currentTimeMillis()

        return CombinedQuiz(
            gameID = g.documentID,
            state = nextTurn,
            roundIndex = g.actualRoundIndex,
            opponent = QuizPlayer(
                id = opponent.uuid,
                name = if (opponent.anonymous) opponent.pseudonym else "${opponent.firstName} ${opponent.lastName}",
                img = if (opponent.anonymous) "" else opponent.image,
                batchId = opponent.emailAddress.md5()!!
            ),
            iAmA = opponentIsB,
            rounds = rounds,
            expired = tooLate
        )
    }

    /**
     * Removes all three listeners so Firestore stops calling back into a ViewModel that has been
     * cleared.
     */
    override fun onCleared() {
        listenerCurrent?.remove()
        listenerCombined?.remove()
        listenerGames?.remove()
        super.onCleared()
    }
}
