/*
 * Drives test2.main end to end through the broker and checks the files it leaves under /another.
 * The companion object starts the program once on a daemon thread with a local Spark master. It
 * also holds the producer, admin client and polling helpers that every test shares. Each test
 * instance uses a fresh random id as both topic name and runningId, sends run records to that
 * topic, then sends end messages to endTwo and polls until the expected effect appears; output
 * directories for the id are removed after each test.
 */
import java.io.File
import java.nio.file.{Files, Paths}
import java.util.{Comparator, Properties, UUID}
import java.util.concurrent.TimeUnit

import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.clients.producer.{KafkaProducer, ProducerRecord}
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterEach, BeforeAll, Test}

import scala.collection.JavaConverters._

// Runs test2.main against the broker on localhost:9092 that kafka.sh starts.
object test2Test {
  val props = new Properties()
  props.put("bootstrap.servers", "localhost:9092")
  props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer")
  props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer")
  /**
   * Lazy, so each client is built on first use, after the program thread is already running.
   */
  lazy val producer = new KafkaProducer[String, String](props)
  lazy val admin = AdminClient.create(props)

  @BeforeAll def startProgram(): Unit = {
    // Set as a system property before main runs, so a SparkSession built inside main picks up
    // local[2] from SparkConf.
    System.setProperty("spark.master", "local[2]")
    val program = new Thread(() => test2.main(Array("localhost:9092")))
    // A daemon thread lets the JVM exit after the tests without stopping the streaming query.
    program.setDaemon(true)
    program.start()
    // The query starts from the latest offset, which its first (empty) batch fixes.
    waitFor(SparkSession.getDefaultSession.exists(_.streams.active.exists(_.lastProgress != null)))
  }

  def waitFor(done: => Boolean): Unit = {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120)
    // Re-evaluates done every 500 ms for up to 120 seconds; the assert checks once more, so a late
    // success still passes.
    while (!done && System.nanoTime() < end) Thread.sleep(500)
    assertTrue(done, "timed out")
  }

  def send(topic: String, values: String*): Unit =
    // get() blocks until each record is acknowledged, so records reach the topic in argument
    // order.
    values.foreach(v => producer.send(new ProducerRecord[String, String](topic, v)).get())

  def lines(dir: String): Seq[String] =
    // Part files are sorted by name so that lines from several files join in a fixed order.
    new File(dir).list().filter(_.startsWith("part-")).sorted
      .flatMap(f => Files.readAllLines(Paths.get(dir, f)).asScala)
}

class test2Test {
  import test2Test._

  val id = "run-" + UUID.randomUUID()

  /**
   * Every field is derived from sec; for example, record(11) gives runningTime "00:00:11",
   * runningDistance 11.5 and latitude 37.11.
   */
  def record(sec: Int) =
    s"""{"runningId":"$id","runningTime":"00:00:$sec","runningDistance":$sec.5,"latitude":37.$sec,""" +
      s""""longitude":127.$sec,"userPace":"6:$sec","userCalories":$sec,"runningSec":$sec}"""

  @AfterEach def removeOutput(): Unit =
    for (kind <- Seq("origin", "versus"); dir = Paths.get(s"/another/$kind/$id") if Files.exists(dir))
      // Reverse order puts children before their parents, so each directory is already empty when
      // it is deleted.
      Files.walk(dir).sorted(Comparator.reverseOrder()).iterator().asScala.foreach(Files.delete)

  @Test def archivesARun(): Unit = {
    // Records are sent as 13, 11, 12, but both expected files list them as 11, 12, 13.
    send(id, record(13), record(11), record(12))
    send("endTwo", s"""{"runningId":"$id"}""")
    // Deletion of the run's topic is the signal that archiving has finished.
    waitFor(!admin.listTopics().names().get().contains(id))

    val secs = Seq(11, 12, 13)
    assertEquals(secs.map(s => s"""{"latitude":37.$s,"longitude":127.$s,"userPace":"6:$s",""" +
      s""""runningDistance":$s.5,"runningTime":"00:00:$s","userCalories":$s}"""), lines(s"/another/origin/$id"))
    assertEquals(secs.map(s => s"""{"runningDistance":$s.5,"runningTime":"00:00:$s"}"""),
      lines(s"/another/versus/$id"))
  }

  @Test def goesOnAfterABadEndMessage(): Unit = {
    send(id, record(11))
    // An invalid id and an id with no topic come before the real one, so the _SUCCESS marker shows
    // the query outlived both.
    send("endTwo", """{"runningId":"bad id!"}""", s"""{"runningId":"$id-none"}""", s"""{"runningId":"$id"}""")
    waitFor(new File(s"/another/versus/$id/_SUCCESS").exists)

    assertFalse(new File("/another/origin/bad id!").exists || new File("/another/versus/bad id!").exists)
  }

  @Test def stopsOnAFailedWrite(): Unit = {
    Files.createDirectories(Paths.get("/another/origin"))
    // A plain file at the origin path stands where the output directory would go, so the write for
    // this id fails and the topic must remain.
    Files.createFile(Paths.get(s"/another/origin/$id"))
    send(id, record(11))
    send("endTwo", s"""{"runningId":"$id"}""")
    waitFor(SparkSession.getDefaultSession.get.streams.active.isEmpty)
    assertTrue(admin.listTopics().names().get().contains(id))
    // Restarts the program so that later tests find a running query.
    startProgram()
  }
}
