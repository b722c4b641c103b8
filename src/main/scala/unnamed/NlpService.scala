/*
 * Language and named-entity detection over the OpenNLP models that OpenNlpModelManager loads or
 * downloads. A model that cannot be had turns its feature off: no language, no entities. The
 * settings live under hefty.nlp; ModelCatalog names the Universal Dependencies models.
 */
package unnamed

import com.typesafe.config.Config
import opennlp.tools.langdetect.LanguageDetectorME
import opennlp.tools.namefind.NameFinderME
import opennlp.tools.sentdetect.SentenceDetectorME
import opennlp.tools.tokenize.TokenizerME

import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import scala.jdk.CollectionConverters.*

object AppConfig:
  final case class ModelConfig(modelDirectory: Option[String], cacheModels: Boolean, autoDownloadModels: Boolean, modelBaseUrl: String)

  def modelConfig(config: Config): ModelConfig =
    val nlp = config.getConfig("hefty.nlp")
    ModelConfig(
      Option.when(nlp.hasPath("model-directory"))(nlp.getString("model-directory")),
      nlp.getBoolean("cache-models"),
      nlp.getBoolean("auto-download-models"),
      nlp.getString("model-base-url")
    )

/** Where the Universal Dependencies models of each language are downloaded from. */
object ModelCatalog:
  @volatile private var settings: Option[Config] = None

  def configure(config: Config): Unit = settings = Some(config.getConfig("hefty.nlp"))

  private def setting(key: String): String = settings.fold("")(_.getString(key))
  def udBaseUrl: String = setting("ud-base-url").stripSuffix("/") + "/"
  def udVersion: String = setting("ud-version")
  def udCorpora: Map[String, String] =
    settings.fold(Map.empty[String, String])(_.getConfig("ud-corpora").entrySet.asScala.map(e => e.getKey -> e.getValue.unwrapped.toString).toMap)

/** A named entity found in a text. */
final case class DetectedEntity(text: String, entityType: String, confidence: Double)

class NlpService(models: OpenNlpModelManager):
  private val EntityTypes = List("person", "organization", "location")

  private val iso3To1: Map[String, String] =
    Locale.getISOLanguages.toList.map(code => new Locale(code).getISO3Language -> code).toMap

  /** The two-letter code of the text's language, if the detector model is available. */
  def detectLanguage(text: String): Option[String] =
    Option.when(text.trim.nonEmpty)(text).flatMap { t =>
      models.loadLanguageDetectorModel.map(m => LanguageDetectorME(m).predictLanguage(t).getLang).map(l => iso3To1.getOrElse(l, l))
    }

  /** Named entities of the text in the given language, from whichever NER models are available. */
  def detectEntities(text: String, language: String): List[DetectedEntity] =
    val finders = EntityTypes.flatMap(t => models.loadNerModel(language, t).map(t -> _))
    if finders.isEmpty then Nil
    else
      (for
        sentences <- models.loadSentenceModel(language)
        tokenizer <- models.loadTokenizerModel(language)
      yield
        SentenceDetectorME(sentences).sentDetect(text).toList.flatMap { sentence =>
          val tokens = TokenizerME(tokenizer).tokenize(sentence)
          finders.flatMap { (entityType, model) =>
            NameFinderME(model).find(tokens).toList.map { span =>
              DetectedEntity(tokens.slice(span.getStart, span.getEnd).mkString(" "), entityType, span.getProb)
            }
          }
        }
      ).getOrElse(Nil)

object NlpService:
  def apply(config: Config, dataDir: Path): NlpService =
    ModelCatalog.configure(config)
    val manager = OpenNlpModelManager(AppConfig.modelConfig(config), dataDir, Duration.ofSeconds(30), Duration.ofMinutes(5))
    manager.ensureModelDir()
    new NlpService(manager)
