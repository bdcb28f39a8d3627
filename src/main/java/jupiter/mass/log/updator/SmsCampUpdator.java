package jupiter.mass.log.updator;

/**
 * 캠페인 발송의 SMS 결과. 발송 목록이 같은 모양이라 SmsAutoUpdator 와 같다.
 */
public class SmsCampUpdator extends SmsAutoUpdator {
}
