/*
 * Registers the RESTEASY1081 resource on a mock dispatcher and writes random bytes to a fixed
 * temporary path. It then checks that a GET on /1081/stream returns those bytes as an attachment,
 * and that the same request fails once the file is deleted.
 */
package com.valretor.shop.services;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jboss.resteasy.core.Dispatcher;
import org.jboss.resteasy.mock.MockDispatcherFactory;
import org.jboss.resteasy.mock.MockHttpRequest;
import org.jboss.resteasy.mock.MockHttpResponse;
import org.jboss.resteasy.spi.UnhandledException;
import org.junit.Test;

public class RESTEASY1081Test
{
   @Test
   public void streamsTheFileAndFailsWithoutIt() throws Exception
   {
      Dispatcher dispatcher = MockDispatcherFactory.createDispatcher();
      dispatcher.getRegistry().addPerRequestResource(RESTEASY1081.class);
      // One byte past 10 MiB (10485761 bytes), so the stream crosses a 10 MiB boundary and leaves
      // one byte over.
      byte[] data = new byte[10 * 1024 * 1024 + 1];
      new Random().nextBytes(data);
      Path file = Paths.get("/tmp/VLC.zip");
      Files.write(file, data);
      final List<Integer> flushes = new ArrayList<>();
      // Records the buffer size at each flush, so the test can see where the writer flushed.
      ByteArrayOutputStream out = new ByteArrayOutputStream()
      {
         @Override
         public void flush()
         {
            flushes.add(size());
         }
      };
      MockHttpResponse response = new MockHttpResponse();
      response.setOutputStream(out);
      dispatcher.invoke(MockHttpRequest.get("/1081/stream"), response);
      assertEquals("attachment; filename=VLC.zip", response.getOutputHeaders().getFirst("content-disposition"));
      assertArrayEquals(data, out.toByteArray());
      // One flush after the first 10485760 bytes, then one after the last byte.
      assertEquals(Arrays.asList(10485760, 10485761), flushes);

      Files.delete(file);
      response = new MockHttpResponse();
      try
      {
         dispatcher.invoke(MockHttpRequest.get("/1081/stream"), response);
         fail();
      }
      catch (UnhandledException e)
      {
         assertTrue(e.getCause() instanceof FileNotFoundException);
      }
      // The fresh response must stay empty when the request fails.
      assertEquals(0, response.getOutput().length);
   }
}
