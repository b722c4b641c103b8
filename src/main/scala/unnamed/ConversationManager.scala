/*
 * Starts and tracks the activities of every conversation. A new message creates the conversation
 * for its sender if it is new, saves the activity, marks the conversation busy and spawns an
 * ActivityProcessor for it; stop and cue go to the running processor; completion frees the
 * conversation. The activity routes also list, read and resubmit through it. Events of a run go
 * to the conversation agent, which hands them to the NotificationSink for the conversation's owner.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}

import java.nio.file.{Files, Path}
import java.time.Instant

/**
 * The messages the manager accepts, each carrying the actor that receives its reply. Completed is
 * the one that comes back from processors, and it is visible only inside the package.
 */
object ActivityModels:
  sealed trait ConversationCommand

  /** attachments: each file's name and bytes, stored in the activity's attachments folder. */
  final case class SendMessageCommand(publicKey: String, roles: Set[Role], conversationId: String, message: String,
      attachments: List[(String, Array[Byte])], replyTo: ActorRef[SendMessageReply]) extends ConversationCommand
  sealed trait SendMessageReply
  final case class MessageAccepted(response: Json) extends SendMessageReply
  final case class MessageRefused(error: HeftyError) extends SendMessageReply

  /**
   * limit and offset go unchanged to the store's listActivities.
   */
  final case class ListActivitiesCommand(publicKey: String, conversationId: String, limit: Int, offset: Int,
      replyTo: ActorRef[ListActivitiesReply]) extends ConversationCommand
  sealed trait ListActivitiesReply
  final case class ListActivitiesSuccess(activities: List[Activity], usage: UsageStats) extends ListActivitiesReply
  final case class ListActivitiesFailure(error: String) extends ListActivitiesReply

  final case class GetActivityCommand(publicKey: String, activityId: String, replyTo: ActorRef[GetActivityReply]) extends ConversationCommand
  sealed trait GetActivityReply
  final case class GetActivitySuccess(activity: Activity) extends GetActivityReply
  final case class GetActivityFailure(error: String) extends GetActivityReply

  /**
   * The run is found by activityId alone, and notifyRef travels with the Stop to the processor.
   */
  final case class ActivityStopCommand(activityId: String, conversationId: String, notifyRef: ActorRef[ActivityCommand],
      requester: Option[String]) extends ConversationCommand
  final case class CueActivityCommand(activityId: String, conversationId: String, cue: String, notifyRef: ActorRef[ActivityCommand],
      requester: Option[String]) extends ConversationCommand

  final case class ResubmitActivityCommand(publicKey: String, activityId: String, message: String, notifyRef: ActorRef[ActivityCommand],
      replyTo: ActorRef[ResubmitReply]) extends ConversationCommand
  sealed trait ResubmitReply
  final case class ActivityResubmitted(response: Json) extends ResubmitReply
  final case class ResubmitFailure(error: HeftyError) extends ResubmitReply

  /**
   * Processors reply with an ActivityCompletionMessage, and the adapter made in apply wraps it in
   * this type.
   */
  private[unnamed] final case class Completed(message: ActivityConfigs.ActivityCompletionMessage) extends ConversationCommand

object ConversationManager extends LazyLogging:
  import ActivityModels.*

  /** What the manager needs to start runs; deps is None while no LLM is configured. */
  final case class Settings(deps: Option[ActivityProcessorProtocol.Deps], sink: NotificationSink, maxReasoningLoops: Int)

  /**
   * One entry of running, keyed by activityId, linking a running activity to its conversation and
   * its processor.
   */
  private final case class Running(activityId: String, conversationId: String, ref: ActorRef[ActivityProcessorProtocol.ActivityMessage])

  private def refusal(code: String, message: String) = HeftyError.Failure(code, message)

  /** Relays a run's events to the conversation owner's client. */
  def agent(sink: NotificationSink, publicKey: String): Behavior[ActivityCommand] =
    // Every command is passed to the sink under the owner's key, and the behavior never changes,
    // so one agent per owner serves every new-message run of that owner.
    Behaviors.receiveMessage { command =>
      sink.deliver(command, publicKey)
      Behaviors.same
    }

  def apply(settings: Settings): Behavior[ConversationCommand] =
    Behaviors.setup { context =>
      val completions = context.messageAdapter[ActivityConfigs.ActivityCompletionMessage](Completed(_))
      context.log.info("Conversation manager started (LLM {})", if settings.deps.isDefined then "configured" else "not configured")
      // One relay agent per public key, created on first use and then reused. The mutable map
      // lives in the setup closure, so it outlasts every change of active state, and it is touched
      // only while the actor handles a message.
      val agents = scala.collection.mutable.Map.empty[String, ActorRef[ActivityCommand]]
      active(context, settings, completions, Map.empty, Map.empty, key => agents.getOrElseUpdate(key, context.spawnAnonymous(agent(settings.sink, key))))
    }

  /**
   * State passes by recursion: running maps activity ids to runs, and roles keeps each key's roles
   * from its last accepted message.
   */
  private def active(
      context: ActorContext[ConversationCommand],
      settings: Settings,
      completions: ActorRef[ActivityConfigs.ActivityCompletionMessage],
      running: Map[String, Running],
      roles: Map[String, Set[Role]],
      agentOf: String => ActorRef[ActivityCommand]
  ): Behavior[ConversationCommand] =

    /** Saves and starts an activity for the message; the reply body, or why it cannot start. */
    def start(publicKey: String, conversationId: String, message: String, notifyRef: Option[ActorRef[ActivityCommand]],
              userRoles: Set[Role], files: List[(String, Array[Byte])] = Nil): Either[HeftyError, (Json, Running)] =
      // Checks run in this order: no LLM, then an empty message, both before any store access,
      // then ownership, then busy.
      settings.deps match
        case None => Left(refusal("COGNITION_NOT_CONFIGURED", "No LLM is configured"))
        case Some(_) if message.trim.isEmpty => Left(refusal("BAD_REQUEST", "Message must not be empty"))
        case Some(deps) =>
          val store = deps.store
          val now = Instant.now()
          // A failed store read becomes an Internal error. A conversation that does not exist yet
          // reads as None and is created below.
          store.findConversation(conversationId).toEither.left.map(e => HeftyError.Internal(e.getMessage, Some(e))).flatMap {
            // Ownership is checked before busy, so another user's conversation is refused as
            // FORBIDDEN even while it runs.
            case Some(c) if c.publicKey != publicKey => Left(refusal("FORBIDDEN", "The conversation belongs to another user"))
            case _ if busy(conversationId) =>
              Left(refusal("CONFLICT", "An activity of this conversation is still running"))
            case existing =>
              // A new conversation is built from the first 60 characters of the trimmed message,
              // with status Idle and source api. It is saved only after the attachments are
              // written.
              val conversation = existing.getOrElse(Conversation(conversationId, conversationId, publicKey, message.trim.take(60),
                ConversationStatus.Idle, now, now, 0, 0, None, Some(ConversationSource("api"))))
              // The media type comes from the file name, and the stored path is relative,
              // attachments/<name>. Two files with the same name write to one file, and the later
              // bytes remain.
              val attachments = files.map((name, bytes) => Attachment(name, FileContentTypes.resolve(name).mediaType.value,
                bytes.length.toLong, None, Some(s"attachments/$name")))
              val activity = Activity(IdGenerator.next(), conversationId, ActivityInput("api", Some(message), attachments), None, None, Nil,
                None, ActivityStatus.Pending, now, None, None, false, None, None, None, 0)
              // The files are written first. Then the conversation (if new), the activity, the
              // count and the Busy status are saved in that order; the first failure skips the
              // rest and becomes an Internal error.
              val attachmentDir = BlobStore.activityDir(ConversationDirectory.resolve(deps.executionConfig.dataDir.getOrElse(Path.of(".")),
                conversation.title, conversationId), activity.id).resolve("attachments")
              (for
                _ <- scala.util.Try(files.foreach((name, bytes) => Files.write(Files.createDirectories(attachmentDir).resolve(name), bytes)))
                _ <- if existing.isEmpty then store.saveConversation(conversation) else scala.util.Success(())
                _ <- store.saveActivity(activity)
                _ <- store.incrementActivityCount(conversationId)
                _ <- store.updateConversationStatus(conversationId, ConversationStatus.Busy)
              yield ()).toEither.left.map(e => HeftyError.Internal(e.getMessage, Some(e))).map { _ =>
                // Resubmits pass their own notify ref, while new messages use the owner's relay
                // agent.
                val agentRef = notifyRef.getOrElse(agentOf(publicKey))
                // The child is named after the activity id and starts at once; by then the store
                // already holds its activity.
                val ref = context.spawn(ActivityProcessor.create(activity, conversation, agentRef, false, userRoles, None, None, None,
                  None, settings.maxReasoningLoops, Nil, deps, completions), s"activity-${activity.id}")
                // The reply says Processing although the stored status is still Pending.
                val body = Json.obj("activityId" -> activity.id.asJson, "conversationId" -> conversationId.asJson,
                  "status" -> ActivityStatus.Processing.asJson)
                (body, Running(activity.id, conversationId, ref))
              }
          }

    /** A conversation is busy while one of its activities runs and has not stored its outcome. */
    def busy(conversationId: String): Boolean =
      // A conversation is busy while any of its running entries has a stored activity that is
      // neither Completed nor Failed. If the store cannot be read or the activity is missing,
      // forall on None counts it as busy. A run that has stored Completed stops blocking even
      // before its Completed message arrives.
      running.values.exists(r => r.conversationId == conversationId &&
        settings.deps.flatMap(_.store.findActivity(r.activityId).toOption.flatten)
          .forall(a => a.status != ActivityStatus.Completed && a.status != ActivityStatus.Failed))

    // Gives None when no LLM is configured, the read fails, the conversation is missing or it has
    // another owner.
    def owned(publicKey: String, conversationId: String): Option[Conversation] =
      settings.deps.flatMap(_.store.findConversation(conversationId).toOption.flatten).filter(_.publicKey == publicKey)

    Behaviors.receiveMessage {
      case SendMessageCommand(publicKey, userRoles, conversationId, message, files, replyTo) =>
        start(publicKey, conversationId, message, None, userRoles, files) match
          case Right((body, run)) =>
            replyTo ! MessageAccepted(body)
            // The sender's roles are recorded so that a later resubmit from the same key runs with
            // them.
            active(context, settings, completions, running + (run.activityId -> run), roles + (publicKey -> userRoles), agentOf)
          case Left(error) =>
            replyTo ! MessageRefused(error)
            Behaviors.same

      case ResubmitActivityCommand(publicKey, activityId, message, notify, replyTo) =>
        val store = settings.deps.map(_.store)
        // Checks run in order: the activity exists, the caller owns its conversation, the
        // conversation is not busy, then the message and the configuration.
        store.flatMap(_.findActivity(activityId).toOption.flatten) match
          case None =>
            replyTo ! ResubmitFailure(refusal("NOT_FOUND", s"No activity $activityId"))
            Behaviors.same
          case Some(anchor) if owned(publicKey, anchor.conversationId).isEmpty =>
            replyTo ! ResubmitFailure(refusal("FORBIDDEN", "The conversation belongs to another user"))
            Behaviors.same
          case Some(anchor) if busy(anchor.conversationId) =>
            replyTo ! ResubmitFailure(refusal("CONFLICT", "A later activity of this conversation is still running"))
            Behaviors.same
          // Borrows start's refusal. With no LLM or an empty message, start returns Left before
          // touching the store, so .get always finds a value.
          case Some(anchor) if settings.deps.isEmpty || message.trim.isEmpty =>
            replyTo ! ResubmitFailure(start(publicKey, anchor.conversationId, message, Some(notify), Set.empty).left.toOption.get)
            Behaviors.same
          case Some(anchor) =>
            // Deletion from the anchor happens before start runs, so it stands even if start then
            // refuses.
            store.get.deleteActivitiesFromAnchor(anchor.conversationId, activityId)
            // The roles are those of this key's last accepted message, or none if the key has sent
            // none since the manager started.
            start(publicKey, anchor.conversationId, message, Some(notify), roles.getOrElse(publicKey, Set.empty)) match
              case Right((body, run)) =>
                replyTo ! ActivityResubmitted(body)
                active(context, settings, completions, running + (run.activityId -> run), roles, agentOf)
              case Left(error) =>
                replyTo ! ResubmitFailure(error)
                Behaviors.same

      case ListActivitiesCommand(publicKey, conversationId, limit, offset, replyTo) =>
        owned(publicKey, conversationId) match
          case None => replyTo ! ListActivitiesFailure(s"No conversation $conversationId of this user")
          case Some(conversation) =>
            // owned returned Some, which requires deps, so deps.get has a value here.
            settings.deps.get.store.listActivities(conversationId, limit, offset).fold(
              e => replyTo ! ListActivitiesFailure(e.getMessage),
              activities => replyTo ! ListActivitiesSuccess(activities, conversation.usageStats.getOrElse(UsageStats.empty)))
        Behaviors.same

      case GetActivityCommand(publicKey, activityId, replyTo) =>
        // An activity of another user's conversation is reported as not found, the same as a
        // missing one.
        settings.deps.flatMap(_.store.findActivity(activityId).toOption.flatten)
          .filter(a => owned(publicKey, a.conversationId).isDefined) match
          case Some(activity) => replyTo ! GetActivitySuccess(activity)
          case None           => replyTo ! GetActivityFailure(s"No activity $activityId of this user")
        Behaviors.same

      // No reply is sent: a stop for an activity that is not running is only logged.
      case ActivityStopCommand(activityId, _, notify, requester) =>
        running.get(activityId) match
          case Some(run) => run.ref ! ActivityProcessorProtocol.Stop("Stopped at the user's request", Some(notify))
          case None      => logger.info("Stop of activity {} ignored: it is not running", activityId)
        Behaviors.same

      case CueActivityCommand(activityId, _, cue, _, requester) =>
        running.get(activityId) match
          // The cue and its requester go straight to the processor. As with stop, an unknown id is
          // only logged.
          case Some(run) => run.ref ! ActivityProcessorProtocol.Cue(cue, requester)
          case None      => logger.info("Cue for activity {} ignored: it is not running", activityId)
        Behaviors.same

      case Completed(ActivityConfigs.ActivityCompletion(activityId)) =>
        logger.debug("Activity {} finished", activityId)
        // Removing the run ends busy for its conversation, even if the stored status is not yet
        // final.
        active(context, settings, completions, running - activityId, roles, agentOf)
    }
