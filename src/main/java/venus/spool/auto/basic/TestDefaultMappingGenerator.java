package venus.spool.auto.basic;

/**
 * 테스트 발송 (AutoTestSpoolTask) 의 기본 매핑. 실발송과 같은 규칙이다.
 */
public class TestDefaultMappingGenerator extends BasicDefaultMappingGenerator {
}
