package com.google.firebase.messaging.cpp;

import com.google.firebase.messaging.FirebaseMessagingService;

/** Stand-in for Firebase's C++ glue (not served): the messaging service that the game's service extends. */
public class ListenerService extends FirebaseMessagingService {
}
