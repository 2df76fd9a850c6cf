/*
 * Contract for entities exposing a transient Long ID alongside a string Mongo ID marked with
 * Spring Data's Id.
 */
package valrara;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;

/**
 * Entity has mongoId and ID
 */
public interface MongoId {
    @Transient
    public void setId(java.lang.Long id);

    @Transient
    public java.lang.Long getId();

    @Id
    public void setMongoId(String mongoId);

    @Id
    public String getMongoId();
}
