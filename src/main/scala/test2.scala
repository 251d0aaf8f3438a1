/*
 * Listens on the Kafka topic endTwo for end messages, handling them one per micro-batch, and takes
 * the runningId each carries as the name of another Kafka topic. That topic is read whole as a
 * batch. Its JSON records are parsed with the running schema and ordered by runningSec, then
 * appended as JSON under /another/origin/<id>, and their distance and time columns under
 * /another/versus/<id>. The topic is then deleted through the admin client created once in main
 * and shared by every batch. Each step prints its elapsed milliseconds between separator lines.
 */
import org.apache.spark.sql.types._
import org.apache.spark.sql.functions._
import org.apache.spark.sql._

import org.apache.kafka.clients.admin.AdminClient
import org.apache.kafka.common.internals.Topic
import org.apache.kafka.common.errors.{InvalidTopicException, UnknownTopicOrPartitionException}

import java.util.concurrent.TimeUnit

import scala.collection.JavaConverters._

object test2 {
  def main(args: Array[String]): Unit = {

    import java.util.Properties

    // The Kafka address: the first argument, or kafka.example:9092 when none is given
    val bootstrapServers = if (args.nonEmpty) args(0) else "kafka.example:9092"

    // Only the broker address is set; the admin client takes client defaults for everything else.
    val props = new Properties()
    props.put("bootstrap.servers", bootstrapServers)

    // admin client 생성
    val adminClient = AdminClient.create(props)

    // getOrCreate returns an already running session when one exists, so the app name applies only
    // when a new one is built.
    val spark = SparkSession
      .builder()
      .appName("endOne")
      .getOrCreate()

    import spark.implicits._

    // data schema 설정
    val schema =
      // Layout of each record in a run's topic; a field missing from a record comes out as null.
      StructType(
        Seq(
          StructField("runningId", StringType),
          StructField("runningTime", StringType),
          StructField("runningDistance", FloatType),
          StructField("latitude", FloatType),
          StructField("longitude", FloatType),
          StructField("userPace", StringType),
          StructField("userCalories", IntegerType),
          StructField("runningSec", IntegerType)
        )
      )

    // End messages need only runningId; any other JSON fields in them are ignored.
    val schema2 =
      StructType(
        Seq(
          StructField("runningId", StringType)
        )
      )

    var lastTime = System.nanoTime() // 현재 시간 (나노초 단위)

    // batch 
    def write_to_hdfs(df: Dataset[Row], epoch_id: Long) = {
      try{
        val tik10 = System.nanoTime()
        // Spark transformations are lazy, so this and the later select steps only build a plan;
        // their printed times cover plan building, while first() and the two writes are what run
        // jobs.
        val df2 = df.selectExpr("CAST(value AS STRING)")
            .select(from_json($"value", schema2).as("data"))
            .select("data.runningId")

        println(
          "======================================================================="
        )

        val tik11 = System.nanoTime()
        println(
          "TIME TAKEN df value select : " + TimeUnit.NANOSECONDS.toMillis(tik11 - tik10) + " ms"
        )

        val tik0 = System.nanoTime()
        println(
          "======================================================================="
        )
        println(
          "TIME TAKEN df2 processing : " + TimeUnit.NANOSECONDS.toMillis(tik0 - tik11) + " ms"
        )
        
        // first() is an action that runs a job on the batch; a message {"runningId":"r1"} gives
        // r1, which then names the topic to read and both output folders.
        val runningId = df2.select(first("runningId")).first().getString(0)
        // Kafka topic names allow only letters, digits, '.', '_' and '-', so an id such as "run 1"
        // throws InvalidTopicException here before anything is read or written.
        Topic.validate(runningId)

        val tik1 = System.nanoTime()
      
        println(
          "======================================================================="
        )
        
        println(
          "TIME TAKEN runningId : " + TimeUnit.NANOSECONDS.toMillis(tik1 - tik0) + " ms"
        )

        // A batch Kafka read spans the topic from its earliest to its latest offsets by default,
        // so every record of the run is loaded.
        val ori_data = spark.read
          .format("kafka")
          .option("kafka.bootstrap.servers", bootstrapServers)
          .option("subscribe", runningId)
          .load()

        val tik2 = System.nanoTime()
        println(
          "======================================================================="
        )
        println(
          "TIME TAKEN read topic : " + TimeUnit.NANOSECONDS.toMillis(tik2 - tik1) + " ms"
        )

        // repartition(1) gathers the parsed records into one partition before the ordering step.
        val run_data = ori_data
          .selectExpr("CAST(value AS STRING)")
          .select(from_json($"value", schema).alias("data"))
          .repartition(1)

        println(
          "======================================================================="
        )

        val tik3 = System.nanoTime()

        println(
                "TIME TAKEN select origin : " + TimeUnit.NANOSECONDS.toMillis(tik3 - tik2) + " ms"
        )

        // Rows are ordered by runningSec even though that column is not among those written.
        val process_run_data = run_data
          .select("data.*")
          .select(
            "latitude",
            "longitude",
            "userPace",
            "runningDistance",
            "runningTime",
            "userCalories"
          )
          .orderBy("runningSec")

        val tik4 = System.nanoTime()

        println(
          "======================================================================="
        )
        println(
                "TIME TAKEN select for process 1 : " + TimeUnit.NANOSECONDS.toMillis(tik4 - tik3) + " ms"
        )

        println(
          "======================================================================="
        )

        // Built on the ordered data, so it keeps the same row order; with nothing cached, each of
        // the two writes below runs the Kafka read and parsing again.
        val challenge_data =
          process_run_data.select("runningDistance", "runningTime")

        val tik5 = System.nanoTime()

        println(
          "======================================================================="
        )

        println(
                "TIME TAKEN select for process 2 : " + TimeUnit.NANOSECONDS.toMillis(tik5 - tik4) + " ms"
        )

        // Append mode adds new part files, so a repeated end message for the same id adds rows
        // beside the earlier ones instead of replacing them.
        process_run_data.write
          .format("json")
          .mode("append")
          .save(s"/another/origin/${runningId}")

        println(
          "======================================================================="
        )

        val tik6 = System.nanoTime()
                println(
          "TIME TAKEN write process1 : " + TimeUnit.NANOSECONDS.toMillis(tik6 - tik5) + " ms"
        )

        challenge_data.write
          .format("json")
          .mode("append")
          .save(s"/another/versus/${runningId}")

        println(
          "======================================================================="
        )

        val tik7 = System.nanoTime()
        println(
          "TIME TAKEN write process 2 : " + TimeUnit.NANOSECONDS.toMillis(tik7 - tik6) + " ms"
        )  

        // deleteTopics only sends the request and returns a result that is not waited on, so a
        // failure of the deletion itself does not reach the catch below.
        def DeleteTopics(topic: String): Unit = {
          val topics = List(topic).asJava
          adminClient.deleteTopics(topics)
        }

        // 함수 호출
        DeleteTopics(runningId)

        println(
          "======================================================================="
        )

        val tik8 = System.nanoTime()

        println(
          "TIME TAKEN delete topic : " + TimeUnit.NANOSECONDS.toMillis(tik8 - tik7) + " ms"
        )  

      }catch {
        // Any error is printed. A bad end message (the null id of an empty batch, an invalid topic
        // name, or an id with no topic) is then skipped and the query moves on to the next batch;
        // any other error is thrown on, so the query stops without committing this batch.
        case e: Throwable =>
          println("!!!!!!!!!!!!!!!!!!!!!!error 발생!!!!!!!!!!!!!!!!!!!!! " + e)
          val badEndMessage = e.isInstanceOf[NullPointerException] || e.isInstanceOf[InvalidTopicException] ||
            e.getCause.isInstanceOf[UnknownTopicOrPartitionException]
          if (!badEndMessage) throw e
      }
    }

    // read stream
    val query = spark.readStream
      .format("kafka")
      .option("kafka.bootstrap.servers", bootstrapServers)
      .option("startingOffsets", "latest")
      .option("subscribe", "endTwo")
      .option("maxOffsetsPerTrigger", 1)
      .load()
      .writeStream
      .foreachBatch(write_to_hdfs _)
      .start()
      .awaitTermination()
  }
}
