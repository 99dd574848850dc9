/*
 * Declares the buffer operations and a factory that builds a BatchBuffer for BATCH, or a
 * NormalBuffer for any other type value.
 */
package com.me.opmanager.extranet.utils.server.buffer;

import java.util.Vector;

public abstract class Buffer
   {

   public static final int NORMAL=0;
   public static final int BATCH=1;
   /**
    * Static, so it is shared by every buffer and holds the type of the buffer most recently
    * created.
    */
   private static int type=NORMAL;

   public static Buffer createBuffer(String bufferDir,int qSize,int type)
      {

      if(type==Buffer.BATCH)
	      {
	      Buffer.type=type;
	      return new BatchBuffer(bufferDir,qSize);
          }
      else
	      {
	      Buffer.type=Buffer.NORMAL;
	      return new NormalBuffer(bufferDir,qSize);
	      }

      }

   public abstract boolean add(Object obj);
   public abstract Object get();
   public abstract Vector getNextBatch();
   public abstract void close();
   public abstract boolean isEmpty();


   /**
    * Reports that shared last-created type, not necessarily this instance's own.
    */
   public int getType()
      {
      return Buffer.type;
      }

   public abstract int getPendingFilesCount();
   }
