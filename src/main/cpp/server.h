// The table of live server instances, shared by the server natives (server.cpp) and the state
// natives (state.cpp), and the string helper that the client natives (client.cpp) share too.
#pragma once
#include <jni.h>

#include <functional>
#include <string>

#include "game.h"

// Adds a game driven by the given PokerServer; returns its handle, or 0 if the PokerServer lacks
// an upcall (the game is then deleted).
jlong registerServer(JNIEnv* env, jobject peer, engine::Game* game);

// Runs f on the game of a server handle, under the game's lock and with its upcalls going to
// its PokerServer through env; false when the handle is unknown.
bool withGame(JNIEnv* env, jlong id, const std::function<void(engine::Game&)>& f);

// A Java string as (modified) UTF-8; "" for null.
std::string utf(JNIEnv* env, jstring s);
