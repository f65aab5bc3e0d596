package unnamed;

import android.content.SharedPreferences;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.modelo.utils.SlopeSegment;

import java.util.ArrayList;
import java.util.List;

public abstract class SlopeSegments {

    public static List buildSlopeSegments(Track track) {
        SharedPreferences sp = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);

        // maxSegLen is fixed at 40 m. The distance and slope limits come from the current profile,
        // with defaults of 500 m and 0.03.
        double maxSegLen = 40.0;
        double minDistance = sp.getFloat("min_dist_slp", 500.0f);
        float minAvgSlope = sp.getFloat("min_slp_seg", 0.03f);

        return computeSlopeSegments(track, maxSegLen, minDistance, minAvgSlope, true);
    }

    /**
     * Splits every path into pieces of about maxSegLen with smoothed altitudes, moves boundaries
     * onto extremes, and runs the join passes in a fixed order. Returns only what filterSegments
     * keeps.
     */
    public static List computeSlopeSegments(Track track, double maxSegLen, double minDistance, float minAvgSlope, boolean segMarkSkipped) {

        SlopeSegment currentSegment;
        List segmentList = new ArrayList<SlopeSegment>();
        TrackPoint2 lastPoint = null, prevPoint = null;
        double distanceAcc = 0.0; // acumulador de distancias usadas en cada iteración
        int maxKorr = 2;
        if (track.size() > 1) {
            List paths = track.mergedSegments(false);
            for (int ixPath = 0; ixPath < paths.size(); ixPath++) {
                TrackPath path = (TrackPath) paths.get(ixPath);
                TrackPoint2[] vectorPunto = path.getPoints().toArray(new TrackPoint2[0]);
                // ignorar paths con menos de 2 puntos
                if (vectorPunto.length < 2) continue;
                // This divides by the point count rather than the gap count, so it slightly
                // understates the spacing. 1000 m over 101 points gives 9.9.
                double avgDist = path.length / vectorPunto.length;

                // Paths of 20 points or fewer, or spaced at maxSegLen or more, are not smoothed.
                if (vectorPunto.length > 20 && avgDist < maxSegLen) {
                    if (avgDist > 20) {
                        maxKorr = 1;
                    } else if (avgDist > 10) {
                        maxKorr = 2;
                    } else {
                        // For dense points the half-window covers about 10 m. avgDist 4 gives
                        // (int) 2.5 + 1 = 3, a 7-point window. The cap at a third of the points
                        // keeps the start and end windows from overlapping on short paths.
                        maxKorr = Math.min((int) (10 / avgDist) + 1, vectorPunto.length / 3); // mínimo para posibilitar cálculo media ignorando los extremos 1/3
                    }
                } else {
                    maxKorr = 0;
                }
                currentSegment = new SlopeSegment();
                currentSegment.dFromStartPoint = distanceAcc;
                currentSegment.iSegStart = ixPath;
                currentSegment.iSegEnd = ixPath;
                currentSegment.iSegMinAlt = ixPath;
                currentSegment.iSegMaxAlt = ixPath;
                prevPoint = vectorPunto[0];
                // controlar si el punto de inicio de este track está alejado del final del track anterior
                if (lastPoint != null && GeoMath.haversineDistance(prevPoint.latitude, prevPoint.longitude, lastPoint.latitude, lastPoint.longitude) > 40) {
                    currentSegment.doNotJoin = true; // puntuamos a este segmento para que no se una con el anterior al verificar los datos
                }
                currentSegment.altMax = vectorPunto[0].altitude;
                currentSegment.altMin = vectorPunto[0].altitude;
                currentSegment.altStart = vectorPunto[0].altitude;
                int ixLastValidPoint = vectorPunto.length - 1; // primer punto ya evaluado
                // para hacer más rápido los cálculos mantenemos el acumulador de altitud para corrección
                float accAltCorr = 0f;
                for (int ix = 1; ix <= ixLastValidPoint; ix++) {
                    lastPoint = vectorPunto[ix];
                    float altCorr;
                    altCorr = lastPoint.altitude; // altitud sin corregir
                    if (maxKorr > 0) {
                        // The running sum stays correct only because the start branch leaves
                        // accAltCorr holding the full window around ix == maxKorr. Each step then
                        // adds the point entering on the right and drops the one leaving on the
                        // left, keeping 2*maxKorr+1 points. With maxKorr 2, ix 3 adds point 5 and
                        // drops point 0, averaging points 1..5.
                        if (ix > maxKorr && ix <= ixLastValidPoint - maxKorr) { // estamos más en el centro que en los extremos
                            accAltCorr += vectorPunto[ix + maxKorr].altitude; // sumar próximo a la derecha
                            accAltCorr -= vectorPunto[ix - maxKorr - 1].altitude; // restar siguiente a la izquierda
                            altCorr = accAltCorr / (2f * maxKorr + 1);
                        } else if (ix <= maxKorr) { // más cerca inicio
                            accAltCorr = altCorr; // para usar el acumulador siempre tiene que existir el punto actual
                            int den = 1;
                            for (int ixx = 1; ixx <= ix; ixx++) {
                                accAltCorr = accAltCorr + vectorPunto[ix + ixx].altitude + vectorPunto[ix - ixx].altitude;
                                den += 2;
                            }
                            altCorr = accAltCorr / den;
                        } else if (ix > ixLastValidPoint - maxKorr) { // más cerca final
                            accAltCorr = altCorr; // para usar el acumulador siempre tiene que existir el punto actual
                            int den = 1;
                            for (int ixx = 1; ixx <= (ixLastValidPoint - ix); ixx++) {
                                accAltCorr = accAltCorr + vectorPunto[ix + ixx].altitude + vectorPunto[ix - ixx].altitude;
                                den += 2;
                            }
                            altCorr = accAltCorr / den;
                        }
                    }

                    currentSegment.iEnd = ix;
                    currentSegment.altEnd = altCorr;
                    currentSegment.distance += prevPoint.distance; // siempre sumar; el segmento sigue abierto hasta superar maxSegLen
                    distanceAcc += prevPoint.distance;
                    // si la altura del siguiente es mayor que la máxima del segmento, la actualizamos
                    if (altCorr > currentSegment.altMax) {
                        currentSegment.altMax = altCorr;
                        currentSegment.iMaxAlt = ix;
                        currentSegment.dToMaxAltPoint = currentSegment.distance;
                    }
                    // si la altura del siguiente es menor que la mínima del segmento, la actualizamos
                    if (altCorr < currentSegment.altMin) {
                        currentSegment.altMin = altCorr;
                        currentSegment.iMinAlt = ix;
                        currentSegment.dToMinAltPoint = currentSegment.distance;
                    }
                    // Segments close on the first point past maxSegLen. With points every 15 m, a
                    // segment closes at 45 m.
                    if (currentSegment.distance > maxSegLen || ix == ixLastValidPoint) { // el siguiente supone que ya no puede estar en el mismo segmento, cerramos el actual y creamos otro nuevo
                        // Zero-length pieces, such as repeated positions, are dropped, but a new
                        // segment still starts at ix.
                        if (currentSegment.distance > 0) {
                            currentSegment.avgSlope = (float) ((altCorr - currentSegment.altStart) / currentSegment.distance);
                            segmentList.add(currentSegment);
                            if (ix == ixLastValidPoint) {// último punto, corregir máximo y mínimo del segmento
                                currentSegment.altEnd = lastPoint.altitude;
                                if (currentSegment.altEnd < currentSegment.altMin) {
                                    currentSegment.altMin = currentSegment.altEnd;
                                    currentSegment.iMinAlt = currentSegment.iEnd;
                                    currentSegment.dToMinAltPoint = currentSegment.distance;
                                } else if (currentSegment.iMinAlt == currentSegment.iEnd) { // alt = orig, pero si estábamos en un extremo con el punto anterior nos cargamos la alt bajada
                                    currentSegment.altMin = currentSegment.altEnd;
                                }
                                if (currentSegment.altEnd > currentSegment.altMax) {
                                    currentSegment.altMax = currentSegment.altEnd;
                                    currentSegment.iMaxAlt = currentSegment.iEnd;
                                    currentSegment.dToMaxAltPoint = currentSegment.distance;
                                } else if (currentSegment.iMaxAlt == currentSegment.iEnd) {// alt = orig, pero si estábamos en un extremo con el punto anterior nos cargamos la alt subida
                                    currentSegment.altMax = currentSegment.altEnd;
                                }

                            }
                        }

                        // Each new segment starts where the previous one ended, so consecutive
                        // segments share the point ix.
                        double nextStart = currentSegment.dFromStartPoint + currentSegment.distance;
                        currentSegment = new SlopeSegment();
                        currentSegment.dFromStartPoint = nextStart;

                        currentSegment.iSegStart = ixPath;
                        currentSegment.iSegEnd = ixPath;
                        currentSegment.iEnd = ix;
                        currentSegment.iStart = ix;
                        currentSegment.iMaxAlt = ix;
                        currentSegment.iMinAlt = ix;
                        currentSegment.iSegMinAlt = ixPath;
                        currentSegment.iSegMaxAlt = ixPath;
                        currentSegment.altMax = altCorr;
                        currentSegment.altMin = altCorr;
                        currentSegment.altStart = altCorr;
                        currentSegment.altEnd = altCorr;
                    }
                    prevPoint = lastPoint;
                }
            }
        }

        // PASADAS INICIALES
        // GLOBALES
        // Corregir distorsión entre ptos máx de uno y mín de otro segmento
        resolveExtremes(segmentList);
        // Pasada 1 segmentos con misma pendiente
        while (true) {
            // Each pass repeats until it merges nothing. Later passes rely on the slopes left by
            // earlier ones.
            if (!joinPairs(segmentList, SlopeSegments::canJoinSameSlope)) break;
        }
        // para rampas (subidas --> bajadas) más grandes
        while (true) {
            if (!joinPairs(segmentList, (a, b) -> canJoinOppositeSlope(maxSegLen, a, b))) break;
        }
        // ya con las subidas parciales todas unidas y subidas y bajadas contorneadas
        while (true) {
            if (!joinPairs(segmentList, SlopeSegments::canJoinFlatOrSteep)) break;
        }
        // unir todos los segmentos del mismo signo
        while (true) {
            if (!joinPairs(segmentList, SlopeSegments::canJoinSameSign)) break;
        }
        // verificar pasada para segmentos de poca longitud contorneados por otros largos con misma pend
        // primera pasada: con segmentos de 5 veces maxSegLen (200 m)
        while (true) {
            if (!joinTriples(segmentList, (a, b, c) -> canJoinTripleShort5(maxSegLen, a, b, c))) break;
        }
        // segunda pasada: con segmentos de 7 veces maxSegLen (280 m)
        while (true) {
            if (!joinTriples(segmentList, (a, b, c) -> canJoinTripleShort7(maxSegLen, a, b, c))) break;
        }
        // tercera pasada: con segmentos de 10 veces maxSegLen (400 m)
        while (true) {
            if (!joinTriples(segmentList, (a, b, c) -> canJoinTripleShort10(maxSegLen, a, b, c))) break;
        }

        // filtrar tramos inferiores al valor seleccionado
        filterSegments(segmentList, minDistance, minAvgSlope, segMarkSkipped);
        return segmentList;
    }

    public static void mergeSegment(SlopeSegment seg0, SlopeSegment seg1) {
        // The first merge keeps a copy of seg0 as it was, so soons always lists the original
        // pieces.
        if (seg0.soons == null) { // si es null lo instanciamos con un clon del original
            SlopeSegment clon = seg0.clone();
            seg0.soons = new ArrayList<>();
            seg0.soons.add(clon);
        }
        // Children are flattened, so soons never nests merged segments.
        if (seg1.soons != null) { // si el segundo ya tiene hijos se añaden todos
            seg0.soons.addAll(seg1.soons);
        } else seg0.soons.add(seg1);
        // A strict comparison keeps the first maximum on ties, while the minimum check below takes
        // the later one.
        if (seg1.altMax > seg0.altMax) {
            seg0.altMax = seg1.altMax;
            seg0.iMaxAlt = seg1.iMaxAlt;
            seg0.iSegMaxAlt = seg1.iSegMaxAlt;
            // Offsets in seg1 are relative to its own start, so seg0's length must be added before
            // distance is updated below.
            seg0.dToMaxAltPoint = seg0.distance + seg1.dToMaxAltPoint; // seg0.distance es la longitud anterior hasta que la cambiemos abajo
        }
        if (seg1.altMin <= seg0.altMin) { // con mínimos idénticos se queda con el del segundo segmento
            seg0.altMin = seg1.altMin;
            seg0.iMinAlt = seg1.iMinAlt;
            seg0.iSegMinAlt = seg1.iSegMinAlt;
            seg0.dToMinAltPoint = seg0.distance + seg1.dToMinAltPoint; // seg0.distance es la longitud anterior hasta que la cambiemos abajo
        }
        seg0.iSegEnd = seg1.iSegEnd;
        seg0.distance += seg1.distance; // actualizar distancia del seg0 que arrastrará al siguiente
        seg0.iEnd = seg1.iEnd;
        seg0.altEnd = seg1.altEnd;
        // Net rise over total length. seg0 with 40 m rising 2 m and seg1 with 60 m rising 1 m give
        // 3 / 100 = 0.03.
        seg0.avgSlope = (float) ((seg0.altEnd - seg0.altStart) / seg0.distance); // media ponderada
    }

    public static void filterSegments(List segments, double minLen, float minMedSlp, boolean makeSkip) {
        // filtrar tramos inferiores al valor seleccionado
        List<SlopeSegment> filteredSegments = new ArrayList<>();
        SlopeSegment prevSegment = null;
        for (SlopeSegment segment : (Iterable<SlopeSegment>) segments) {
            // avgSlope is signed, so with a positive minimum only climbs can pass.
            if (segment.distance >= minLen && segment.avgSlope >= minMedSlp) {
                filteredSegments.add(segment);
                prevSegment = null; // los tramos siguientes no se unen a uno válido
            } else {
                // Consecutive failing segments collapse into one placeholder. A valid segment or a
                // doNotJoin gap starts a new one.
                if (prevSegment != null && !segment.doNotJoin) {
                    mergeSegment(prevSegment, segment);
                } else {
                    // - si tiene doNotJoin es porque puede estar en un recorrido y el final del anterior o el inicio del próximo estar separados
                    // - si lo tiene el anterior es como si no lo tuviera
                    filteredSegments.add(segment);
                    prevSegment = segment; // el actual pasa a ser el anterior
                }
                // prevSegment is non-null here in both branches, so the placeholder is what gets
                // marked.
                if (makeSkip) prevSegment.skip = true;
            }
        }
        segments.clear();
        segments.addAll(filteredSegments);
    }

    @FunctionalInterface
    public interface PairPredicate {
        boolean matches(SlopeSegment a, SlopeSegment b);
    }

    @FunctionalInterface
    public interface TriplePredicate {
        boolean matches(SlopeSegment a, SlopeSegment b, SlopeSegment c);
    }

    /**
     * curr absorbs each following segment while the condition holds on the already merged curr,
     * then the scan moves on. Returns whether any merge happened. Every merge shortens the list by
     * one, so callers looping until false always stop.
     */
    public static boolean joinPairs(List segments, PairPredicate condition) {
        if (segments.size() < 2) return false;
        List<SlopeSegment> result = new ArrayList<>();
        int last = segments.size() - 1;
        boolean joined = false;
        int ixCurr = 0;
        int ixNext = 1;
        while (true) {
            SlopeSegment curr = (SlopeSegment) segments.get(ixCurr);
            SlopeSegment next = (SlopeSegment) segments.get(ixNext);

            if (condition.matches(curr, next)) {
                mergeSegment(curr, next);
                joined = true;
                ixNext++;
                if (ixNext <= last) continue; // el actual sigue absorbiendo a los siguientes
                if (!result.contains(curr)) result.add(curr);
                break;
            }
            result.add(curr);
            if (ixNext + 1 > last) {
                result.add(next);
                break;
            }
            ixCurr = ixNext;
            ixNext++;
        }
        segments.clear();
        segments.addAll(result);
        return joined;
    }

    /**
     * Same scheme over windows of three. After a match curr swallows both followers and the window
     * jumps by two. When a single segment is left over it is appended as is.
     */
    public static boolean joinTriples(List segments, TriplePredicate condition) {
        if (segments.size() < 3) return false;

        List<SlopeSegment> result = new ArrayList<>();
        boolean joined = false;
        int last = segments.size() - 1;
        int ixCurr = 0;
        int ixNext1 = 1;
        int ixNext2 = 2;

        while (true) {
            SlopeSegment curr = (SlopeSegment) segments.get(ixCurr);
            SlopeSegment next1 = (SlopeSegment) segments.get(ixNext1);
            SlopeSegment next2 = (SlopeSegment) segments.get(ixNext2);

            if (condition.matches(curr, next1, next2)) {
                mergeSegment(curr, next1);
                mergeSegment(curr, next2);
                joined = true;
                ixNext1 += 2; // el actual sigue absorbiendo a los siguientes
                ixNext2 += 2;
                if (ixNext2 <= last) continue;
                if (!result.contains(curr)) result.add(curr);
                if (ixNext1 == last) result.add((SlopeSegment) segments.get(ixNext1)); // queda uno suelto al final
                break;
            }
            result.add(curr);
            ixNext2++;
            if (ixNext2 > last) {
                result.add(next1);
                result.add(next2);
                break;
            }
            ixCurr = ixNext1;
            ixNext1++;
        }

        segments.clear();
        segments.addAll(result);
        return joined;
    }

    public static boolean canJoinSameSlope(SlopeSegment curr, SlopeSegment next) {
        if (next.doNotJoin) return false;
        final double slopeThreshold = 0.02;
        // The classes are above 2 %, below -2 % and within ±2 %. A slope of exactly ±0.02 matches
        // none of them.
        return (curr.avgSlope > slopeThreshold && next.avgSlope > slopeThreshold) ||
                (curr.avgSlope < -slopeThreshold && next.avgSlope < -slopeThreshold) ||
                (Math.abs(curr.avgSlope) < slopeThreshold && Math.abs(next.avgSlope) < slopeThreshold);
    }

    public static boolean canJoinOppositeSlope(double maxSegDist, SlopeSegment curr, SlopeSegment next) {
        if (next.doNotJoin) return false;
        // Two segments both at least 3 * maxSegDist long, 120 m with the default, are never joined
        // by this rule.
        if (curr.distance >= maxSegDist * 3 && next.distance >= maxSegDist * 3) return false;
        final double slopeThreshold = 0.02;
        // A descent absorbs anything short of a clear climb above 2 %, and a climb absorbs
        // anything short of a clear descent.
        return (curr.avgSlope < -slopeThreshold && next.avgSlope < slopeThreshold) ||
                (curr.avgSlope > slopeThreshold && next.avgSlope > -slopeThreshold);
    }

    // Rule to join segments if both are ascending, both are descending or both are flat
    public static boolean canJoinFlatOrSteep(SlopeSegment curr, SlopeSegment next) {
        if (next.doNotJoin) return false;
        final double slopeThreshold = 0.02;
        return (curr.avgSlope > slopeThreshold && next.avgSlope > slopeThreshold) ||
                (curr.avgSlope < -slopeThreshold && next.avgSlope < -slopeThreshold) ||
                (Math.abs(curr.avgSlope) < slopeThreshold && Math.abs(next.avgSlope) < slopeThreshold);
    }

    // Rule to join any segments with the same sign of sloping
    public static boolean canJoinSameSign(SlopeSegment curr, SlopeSegment next) {
        if (next.doNotJoin) return false;
        // A slope of exactly 0 never joins.
        return (curr.avgSlope < 0 && next.avgSlope < 0 || curr.avgSlope > 0 && next.avgSlope > 0);
    }

    // once segments with same slope are joined, recheck for short segments between two long segments with similar slope
    // if the middle one is short and both outer ones are long, join the three segments
    public static boolean canJoinTripleShort5(double maxDist, SlopeSegment curr, SlopeSegment prev, SlopeSegment next) {
        if (prev.doNotJoin || next.doNotJoin)
            return false;
        final double slopeThreshold = 0.02;
        return curr.distance > maxDist * 5 && prev.distance < maxDist && next.distance > 5 * maxDist &&
                ((curr.avgSlope > slopeThreshold && next.avgSlope > slopeThreshold) ||
                        (curr.avgSlope < -slopeThreshold && next.avgSlope < -slopeThreshold) ||
                        (Math.abs(curr.avgSlope) < slopeThreshold && Math.abs(next.avgSlope) < slopeThreshold));
    }

    // once segments with same slope are joined, recheck for short segments between two long segments with similar slope
    // if the middle one is short and both outer ones are long, join the three segments
    public static boolean canJoinTripleShort7(double maxDist, SlopeSegment curr, SlopeSegment prev, SlopeSegment next) {
        if (prev.doNotJoin || next.doNotJoin)
            return false;
        final double slopeThreshold = 0.02;
        return curr.distance > maxDist * 7 && prev.distance < maxDist * 2 && next.distance > 7 * maxDist &&
                ((curr.avgSlope > slopeThreshold && next.avgSlope > slopeThreshold) ||
                        (curr.avgSlope < -slopeThreshold && next.avgSlope < -slopeThreshold) ||
                        (Math.abs(curr.avgSlope) < slopeThreshold && Math.abs(next.avgSlope) < slopeThreshold));
    }

    // once segments with same slope are joined, recheck for short segments between two long segments with similar slope
    // if the middle one is short and both outer ones are long, join the three segments
    public static boolean canJoinTripleShort10(double maxDist, SlopeSegment curr, SlopeSegment prev, SlopeSegment next) {
        if (prev.doNotJoin || next.doNotJoin)
            return false;
        final double slopeThreshold = 0.02;
        return curr.distance > maxDist * 10 && prev.distance < maxDist * 3 && next.distance > 10 * maxDist &&
                ((curr.avgSlope > slopeThreshold && next.avgSlope > slopeThreshold) ||
                        (curr.avgSlope < -slopeThreshold && next.avgSlope < -slopeThreshold) ||
                        (Math.abs(curr.avgSlope) < slopeThreshold && Math.abs(next.avgSlope) < slopeThreshold));
    }

    public static void resolveExtremes(List siblings) {
        int size = siblings.size();
        if (size < 2) return;
        SlopeSegment current = (SlopeSegment) siblings.get(0);
        for (int ix = 1; ix < size; ix++) {
            SlopeSegment next = (SlopeSegment) siblings.get(ix);
            // When current peaks inside itself and next descends somewhere, the boundary is moved
            // back to the peak. The tail after the peak is handed to next, so the descent starts
            // exactly at the summit.
            if (current.altMax > current.altStart && current.altMax > current.altEnd && // es cumbre y baja
                    next.altStart > next.altMin && !next.doNotJoin) { // el siguiente tiene que ser bajada
                int iMoved = current.iMaxAlt;
                current.iEnd = iMoved;
                int segIxMoved = current.iSegMaxAlt;
                current.iSegEnd = segIxMoved;
                float altMoved = current.altMax;
                current.altEnd = altMoved;
                double distOld = current.distance;
                current.distance = current.dToMaxAltPoint;
                // A peak reached with zero distance gives a slope of 0 instead of a division by
                // zero.
                current.avgSlope = current.distance > 0 ? (float) ((altMoved - current.altStart) / current.distance) : 0f;
                double distMove = distOld - current.distance;
                // Positions are compared by path index first and by point index within the same
                // path. A minimum after the peak moves with the tail, and current's minimum falls
                // back to its start.
                if (current.iSegMinAlt > segIxMoved || (current.iSegMinAlt == segIxMoved && current.iMinAlt > iMoved)) { // el mínimo queda en la parte que pasa al siguiente
                    if (current.altMin < next.altMin) {
                        next.altMin = current.altMin;
                        next.iMinAlt = current.iMinAlt;
                        next.iSegMinAlt = current.iSegMinAlt;
                        next.dToMinAltPoint = current.dToMinAltPoint - distOld; // se desplaza abajo con distMove
                    }
                    current.iMinAlt = current.iStart;
                    current.iSegMinAlt = current.iSegStart;
                    current.altMin = current.altStart;
                    current.dToMinAltPoint = 0;
                }
                // next now starts distMove earlier, and its offsets are measured from its start,
                // so they shift by the same amount. For example, current 120 m with the peak at 80
                // m moves 40 m into next.
                next.dFromStartPoint -= distMove;
                next.dToMinAltPoint += distMove;
                next.dToMaxAltPoint += distMove;
                next.distance += distMove;
                next.iStart = iMoved;
                next.iSegStart = segIxMoved;
                next.altStart = altMoved;
                next.avgSlope = next.distance > 0 ? (float) ((next.altEnd - next.altStart) / next.distance) : 0f;
                if (altMoved > next.altMax) {
                    next.altMax = altMoved;
                    next.dToMaxAltPoint = 0; // el máximo está en su inicio
                    next.iMaxAlt = iMoved;
                    next.iSegMaxAlt = segIxMoved;
                }
            }
            // This is the mirror case for a valley followed by a climb. It sees the pair as
            // already changed by the peak check above, and because current becomes next, changes
            // carry forward in one pass.
            if (current.altMin < current.altStart && current.altMin < current.altEnd && // es valle y sube
                    next.altStart < next.altMax && !next.doNotJoin) { // el siguiente tiene que ser subida
                int iMoved = current.iMinAlt;
                current.iEnd = iMoved;
                int segIxMoved = current.iSegMinAlt;
                current.iSegEnd = segIxMoved;
                float altMoved = current.altMin;
                current.altEnd = altMoved;
                double distOld = current.distance;
                current.distance = current.dToMinAltPoint;
                current.avgSlope = current.distance > 0 ? (float) ((altMoved - current.altStart) / current.distance) : 0f;
                double distMove = distOld - current.distance;
                if (current.iSegMaxAlt > segIxMoved || (current.iSegMaxAlt == segIxMoved && current.iMaxAlt > iMoved)) { // el máximo queda en la parte que pasa al siguiente
                    if (current.altMax > next.altMax) {
                        next.altMax = current.altMax;
                        next.iMaxAlt = current.iMaxAlt;
                        next.iSegMaxAlt = current.iSegMaxAlt;
                        next.dToMaxAltPoint = current.dToMaxAltPoint - distOld; // se desplaza abajo con distMove
                    }
                    current.iMaxAlt = current.iStart;
                    current.iSegMaxAlt = current.iSegStart;
                    current.altMax = current.altStart;
                    current.dToMaxAltPoint = 0;
                }
                next.dFromStartPoint -= distMove;
                next.dToMinAltPoint += distMove;
                next.dToMaxAltPoint += distMove;
                next.distance += distMove;
                next.iStart = iMoved;
                next.iSegStart = segIxMoved;
                next.altStart = altMoved;

                if (altMoved < next.altMin) {
                    next.altMin = altMoved;
                    next.dToMinAltPoint = 0; // el mínimo está en su inicio
                    next.iMinAlt = iMoved;
                    next.iSegMinAlt = segIxMoved;
                }
                next.avgSlope = next.distance > 0 ? (float) ((next.altEnd - next.altStart) / next.distance) : 0f;
            }
            current = next;
        }

    }
}
