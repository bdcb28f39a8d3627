package venus.spool.common.popper;

/**
 * 스풀에서 수신자를 꺼내는 자리 (SpoolControlTask.SPOOL_POPPER). 아직 쓰는 곳이 없다.
 */
public class Popper {
}
