/*
 * Streams a fixed file from /tmp as a download on GET /1081/stream; the file opens when the
 * request is handled and is copied later, byte by byte, by the returned StreamingOutput.
 */
package com.valretor.shop.services;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import org.jboss.resteasy.spi.HttpResponse;

@Path("/1081")
public class RESTEASY1081
{
   /**
    * Injected response, used only to set the attachment header.
    */
   @Context
   HttpResponse response;
   
   @GET
   @Path("stream")
   @Produces(MediaType.APPLICATION_OCTET_STREAM)
   public StreamingOutput stream() throws FileNotFoundException
   {
      response.getOutputHeaders().putSingle("content-disposition", "attachment; filename=VLC.zip");
      // Opened before streaming, so a missing file throws FileNotFoundException before any output.
      final FileInputStream file = new FileInputStream("/tmp/VLC.zip");
      return new StreamingOutput()
      {
         @Override
         public void write(final OutputStream out) throws IOException,
               WebApplicationException
         {

            final int flushSize = 10 * 1024 * 1024; // 10MB
            int unflushed = 0;
            try
            {
               int next = file.read();
               while (next != -1)
               {
                  out.write(next);
                  next = file.read();
                  unflushed++;
                  // Flushes after every 10485760 bytes (10 * 1024 * 1024); the remainder is
                  // flushed after the loop.
                  if (unflushed == flushSize)
                  {
                     unflushed = 0;
                     out.flush(); // flush every 10 MB
                  }
               }
               out.flush();
               out.close();
            }
            finally
            {
               // Runs even when a read or write fails, releasing the file.
               file.close();
            }
         }
      };
   }

}
