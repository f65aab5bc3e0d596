/*
 * Two-finger rotation detector built on MultiFingerGesture. Each rotation update adds the angle
 * change of the tracked pointer pair to accumulatedAngle. Once that total's magnitude reaches
 * rotationThreshold and the base class agrees, onRotateBegin decides whether the gesture starts,
 * and later non-zero changes go to onRotate. onRotationEnd reports the velocities plus a signed
 * angular velocity, and onReset clears the accumulated angle for the next gesture.
 */
package unnamed;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class RotateGesture
   extends MultiFingerGesture
{
   /**
    * Its single element is 2, matching the isRotationReady(2) check.
    */
   public static final Set ROTATION_POINTS = new HashSet();
   public float rotationThreshold;
   public float accumulatedAngle;
   public float lastAngle;
   
   public RotateGesture(Context context, GestureManager gestureManager)
   {
      super(context, gestureManager);
   }

   @Override
   public Set getPointerIds()
   {
      return ROTATION_POINTS;
   }

   public float computeAngularVelocity(float f, float f1)
   {
      // Divides focal x times vy plus focal y times vx by the focal point's squared distance, then
      // applies the sign of lastAngle; focal (100, 0) with vx 0 and vy 50 gives 5000 / 10000 =
      // 0.5, or -0.5 if lastAngle is negative.
      float r = (float) ((getFocalPoint().x * f1 + getFocalPoint().y * f) / (Math.pow(getFocalPoint().x, 2.0D) + Math.pow(getFocalPoint().y, 2.0D)));
      r = Math.abs(r);

      if (lastAngle < 0.0F)
         r = -r;

      return r;
   }

   public float getLastAngle()
   {
      return lastAngle;
   }

   public float getAccumulatedAngle()
   {
      return accumulatedAngle;
   }

   public float measureAngle()
   {
      // Uses the distance record of the first two pointer ids; the result is the change in that
      // vector's direction since the previous event, e.g. from (1, 0) to (0, 1) is 90 degrees.
      PointerDistance matrix = pointerDistances.get(new PointerPair(pointerIds.get(0), pointerIds.get(1)));
      double val = Math.atan2(matrix.getCurrentY(), matrix.getCurrentX()) - Math.atan2(matrix.getPreviousY(), matrix.getPreviousX());

      return (float) Math.toDegrees(val);
   }

   public void setRotationThreshold(float threshold)
   {
      rotationThreshold = threshold;
   }

   @Override
   public boolean isRotationReady(int i)
   {
      return Math.abs(accumulatedAngle) >= rotationThreshold && super.isRotationReady(i);
   }

   @Override
   public boolean onRotationUpdate()
   {
      super.onRotationUpdate();
      lastAngle = measureAngle();
      // Accumulation happens before the threshold test, so slow turns below the threshold add up
      // until the gesture can begin.
      accumulatedAngle += lastAngle;

      if (isInProgress() && lastAngle != 0.0F)
      {
         return ((RotateListener) listener).onRotate(this, lastAngle, accumulatedAngle);
      }
      else if (isRotationReady(2) && ((RotateListener) listener).onRotateBegin(this))
      {
         startGesture();
         return true;
      }
      else
      {
         return false;
      }
   }

   @Override
   public void onReset()
   {
      super.onReset();
      accumulatedAngle = 0.0F;
   }

   @Override
   public void onRotationEnd()
   {
      super.onRotationEnd();
      // A last step of zero angle clears the velocities, so no fling speed is reported.
      if (lastAngle == 0)
      {
         velocityX = 0;
         velocityY = 0;
      }
      float veloc = computeAngularVelocity(velocityX, velocityY);
      ((RotateListener) listener).onRotateEnd(this, velocityX, velocityY, veloc);
   }

   static
   {
      ROTATION_POINTS.add(Integer.valueOf(2));
   }

   public abstract static class RotateListenerAdapter
      implements RotateListener
   {

   }

   /**
    * onRotate receives the last and accumulated angles; onRotateEnd receives the x and y
    * velocities and the angular velocity from computeAngularVelocity.
    */
   public interface RotateListener
   {

      public boolean onRotate(RotateGesture gesture, float f, float f1);

      public boolean onRotateBegin(RotateGesture gesture);

      public void onRotateEnd(RotateGesture gesture, float f, float f1, float f2);
   }
}
