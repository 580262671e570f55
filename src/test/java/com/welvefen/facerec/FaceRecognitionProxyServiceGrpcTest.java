/*
 * Runs a batchIdentify round trip through gRPC's in-process transport. A server wraps
 * IdentifyByLength, and the generated blocking stub sends it two embeddings. Each result carries
 * the probe's index as its person id and the probe's byte length as its score, so the assertions
 * can tell that the second result came back in its place and with its own length. Server and
 * channel use direct executors, so calls run on the calling thread.
 */
package com.welvefen.facerec;

import static org.junit.Assert.assertEquals;

import com.google.protobuf.ByteString;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.StreamObserver;

import org.junit.Test;

public class FaceRecognitionProxyServiceGrpcTest {

  /** Answers each probe with its index as the id and its length as the score. */
  static class IdentifyByLength extends FaceRecognitionProxyServiceGrpc.FaceRecognitionProxyServiceImplBase {
    @Override
    public void batchIdentify(Proxy.BatchProxyIdentifyRequest request,
        StreamObserver<Shared.BatchIdentifyResponse> responseObserver) {
      // A single response holds the results in probe order; probe i becomes person "p" + i.
      Shared.BatchIdentifyResponse.Builder answer = Shared.BatchIdentifyResponse.newBuilder();
      for (int i = 0; i < request.getEmbeddingsCount(); i++) {
        answer.addResults(Shared.IdentifyResult.newBuilder()
            .setPersonId("p" + i).setScore(request.getEmbeddings(i).size()));
      }
      // A unary call wants one message followed by completion; the blocking stub returns only
      // after onCompleted.
      responseObserver.onNext(answer.build());
      responseObserver.onCompleted();
    }
  }

  @Test
  public void batchIdentifyGoesToTheServerAndBack() throws Exception {
    // A generated unique name keeps repeated or parallel runs from reaching each other's server.
    String name = InProcessServerBuilder.generateName();
    Server server = InProcessServerBuilder.forName(name).directExecutor()
        .addService(new IdentifyByLength()).build().start();
    ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    try {
      // Embeddings of 8 and 12 bytes should come back as p0 with score 8 and p1 with score 12.
      Shared.BatchIdentifyResponse answer = FaceRecognitionProxyServiceGrpc.newBlockingStub(channel)
          .batchIdentify(Proxy.BatchProxyIdentifyRequest.newBuilder()
              .addEmbeddings(ByteString.copyFrom(new byte[8]))
              .addEmbeddings(ByteString.copyFrom(new byte[12])).build());
      System.out.println("BatchIdentify answered: " + answer);
      assertEquals(2, answer.getResultsCount());
      assertEquals("p1", answer.getResults(1).getPersonId());
      assertEquals(12f, answer.getResults(1).getScore(), 0f);
    } finally {
      // Shutting down in finally releases the channel and server even when an assertion fails.
      channel.shutdownNow();
      server.shutdownNow();
    }
  }
}
