// Stand-in for Firebase's Kotlin entry point (com.google.firebase.ktx.Firebase), which no registry
// serves: the receiver of the firestore extension.
package com.google.firebase.ktx

object Firebase
