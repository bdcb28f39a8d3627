package jupiter.mass.log.updator;

/**
 * SmsAutoUpdator 와 같고, 캠페인 발송 목록(MASS_UPDATE 그룹의 쿼리)을 쓴다.
 */
public class SmsCampUpdator extends SmsAutoUpdator {
	public SmsCampUpdator() {
		super("MASS_UPDATE");
	}
}
