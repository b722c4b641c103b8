/*
 * Keeps thread-safe maps keyed by conversation ID: the latest update event per conversation, and a
 * one-count latch per pending conversation.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.{ConcurrentHashMap, CountDownLatch}

// ─── Knowledge Update Tracking ─────────────────────────────────────────────

object KnowledgeUpdateTracker extends LazyLogging:
  export KnowledgeEvents.KnowledgeUpdatedEvent

  private[unnamed] val latestUpdates          = new ConcurrentHashMap[String, KnowledgeUpdatedEvent]()
  val pendingLatches         = new ConcurrentHashMap[String, CountDownLatch]()

  def registerPendingLatch(conversationId: String): Unit =
    // putIfAbsent keeps an existing latch, so registering twice never replaces one a waiter may
    // already hold.
    pendingLatches.putIfAbsent(conversationId, new CountDownLatch(1))

  def hasPendingLatch(conversationId: String): Boolean =
    pendingLatches.containsKey(conversationId)

  /** Keeps the event as the conversation's latest and releases whoever waits for it. */
  def publish(event: KnowledgeUpdatedEvent): Unit =
    latestUpdates.put(event.conversationId, event)
    Option(pendingLatches.remove(event.conversationId)).foreach(_.countDown())
